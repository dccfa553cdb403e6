/*
 * Asks for the node at a URI; the token guard asks READONLY, which READWRITE also meets.
 */
package nx.remote.messages.v01;

import nx.core.nodes.v01.Reference;
import nx.remote.messages.AuthorizedRemoteNetworkMessage;

public class ResolveMessageData extends AuthorizedRemoteNetworkMessage {

	/* Constructors */

	public ResolveMessageData(final Reference<?> node, final String token) {
		super(node, token);
	}

}
