/*
 * Base for every message that names one node and presents a secret string; the token field holds
 * the secret itself, which policies compare with the secrets of stored tokens.
 */
package nx.remote.messages;

import nx.core.nodes.v01.Reference;

/**
 * A message about one node that presents a token.
 */
public abstract class AuthorizedRemoteNetworkMessage implements RemoteMessage {

	/* Fields */

	private final Reference<?> node;

	private final String token;

	/* Properties */

	public Reference<?> getNode() {
		return node;
	}

	public String getToken() {
		return token;
	}

	/* Constructors */

	protected AuthorizedRemoteNetworkMessage(final Reference<?> node, final String token) {
		this.node = node;
		this.token = token;
	}

}
