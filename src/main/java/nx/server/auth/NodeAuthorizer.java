package nx.server.auth;

import nx.auth.v01.Token;
import nx.core.Addressable;

import one.core.domain.OneClient;

/**
 * Checks whether token grants the authorization au for node.
 */
public interface NodeAuthorizer {

	void authorizeNode(Addressable node, String token, Token.Authorization au,
			OneClient graph, AuthorizationPolicy.AuthCallback callback);

}
