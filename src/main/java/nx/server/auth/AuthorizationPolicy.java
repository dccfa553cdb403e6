/*
 * Declares a check that takes one authorized network message and a client, and reports
 * asynchronously through the callback whether it is authorized for a node, unauthorized with a
 * cause, or failed.
 */
package nx.server.auth;

import nx.core.Addressable;
import nx.remote.messages.AuthorizedRemoteNetworkMessage;
import nx.remote.messages.auth.RemoteInvalidAuthorizationCause;

import one.core.domain.OneClient;

public interface AuthorizationPolicy {

	/* Interfaces */

	public static interface AuthCallback {

		void onAuthorized(Addressable nodeForWhichAuthorizationWasValid);

		void onUnauthorized(RemoteInvalidAuthorizationCause cause);

		void onFailure(Throwable t);

	}

	/* Methods */

	void authorize(AuthorizedRemoteNetworkMessage request, OneClient oneClient,
			AuthCallback callback);
	
}
