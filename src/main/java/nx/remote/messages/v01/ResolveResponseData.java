package nx.remote.messages.v01;

import nx.remote.messages.RemoteResponse;

/**
 * The answer to a resolve: the node found, or null.
 */
public class ResolveResponseData implements RemoteResponse {

	/* Fields */

	public Object node;

}
