/*
 * Refusal for a secret that no accepted token holds; it carries names that let a caller see which
 * tokens would work, and the admin policy fills the list with a fixed message instead.
 */
package nx.remote.messages.auth.v01;

import java.util.List;

import nx.remote.messages.auth.RemoteInvalidAuthorizationCause;

public class NoMatchingTokenFound implements RemoteInvalidAuthorizationCause {

	/* Fields */

	/**
	 * Public names of the tokens that would have been accepted, never their secrets.
	 */
	public final List<String> identificationOfAcceptedAuthorizations;

	/* Constructors */

	public NoMatchingTokenFound(final List<String> identificationOfAcceptedAuthorizations) {
		// The list is kept as passed in, not copied.
		this.identificationOfAcceptedAuthorizations = identificationOfAcceptedAuthorizations;
	}

}
