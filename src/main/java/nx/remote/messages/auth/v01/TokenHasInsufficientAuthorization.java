/*
 * Refusal for a secret that matched a token whose level does not cover the request; requested is
 * what the message kind needs, found is what the matching token grants.
 */
package nx.remote.messages.auth.v01;

import nx.auth.v01.Token.Authorization;
import nx.remote.messages.auth.RemoteInvalidAuthorizationCause;

public class TokenHasInsufficientAuthorization implements RemoteInvalidAuthorizationCause {

	/* Fields */

	public final Authorization requested;

	public final Authorization found;

	/* Constructors */

	public TokenHasInsufficientAuthorization(final Authorization requested, final Authorization found) {
		this.requested = requested;
		this.found = found;
	}

}
