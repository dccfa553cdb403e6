/*
 * Sends one Version to a node; the Version wraps a single ModifyingStatement, and that statement's
 * subclass (put, append or insert) is what the put block and realm protection policies examine.
 * The node reference and presented secret come from the base class, so token checks treat a commit
 * like any other addressed message.
 */
package nx.remote.messages;

import nx.core.nodes.v01.Reference;
import nx.persistence.ModifyingStatement;

/**
 * Commits a version of a node, made by one modifying statement.
 */
public class CommitMessage extends AuthorizedRemoteNetworkMessage {

	/* Types */

	public static class Version {

		private final ModifyingStatement doStatement;

		public ModifyingStatement getDoStatement() {
			return doStatement;
		}

		public Version(final ModifyingStatement doStatement) {
			this.doStatement = doStatement;
		}

	}

	/* Fields */

	private final Version version;

	/* Properties */

	public Version getVersion() {
		return version;
	}

	/* Constructors */

	public CommitMessage(final Reference<?> node, final String token, final Version version) {
		super(node, token);
		this.version = version;
	}

}
