/*
 * Public fields stay unset until filled; the tests show forUri holding the node's URI, token the
 * presented secret, and message the refused message object itself.
 */
package nx.remote.messages.v01;

import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteResponse;
import nx.remote.messages.auth.RemoteInvalidAuthorizationCause;

/**
 * The answer to a message that was refused and not executed.
 */
public class UnauthorizedRequestResponseData implements RemoteResponse {

	/* Fields */

	public RemoteInvalidAuthorizationCause cause;

	public String forUri;

	public String token;

	public RemoteMessage message;

}
