package nx.server.auth;

import nx.auth.v01.Token;
import nx.core.Addressable;

import one.core.domain.OneClient;

/**
 * Checks whether the token in au grants access to node.
 */
public interface NodeAuthorizer {

	void authorizeNode(Addressable node, String nodePath, Token.Authorization au,
			OneClient graph, AuthorizationPolicy.AuthCallback callback);

}
