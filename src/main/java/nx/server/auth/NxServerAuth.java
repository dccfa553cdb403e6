package nx.server.auth;

import java.util.ArrayList;
import java.util.List;

import nx.remote.StoppableRemoteConnection;
import nx.server.GlobalNetworkClient;
import nx.server.auth.internal.AuthorizationPolicyConnection;
import nx.server.auth.internal.TokenNodeAuthorizer;
import nx.server.auth.internal.policies.AppendRealmProtectionPolicy;
import nx.server.auth.internal.policies.BlockPutsPolicy;
import nx.server.auth.internal.policies.MasterSecretPolicy;
import nx.server.auth.internal.policies.TokenGuardPolicy;

/**
 * An API for authorization policies of NX servers.
 */
public class NxServerAuth {

	/**
	 * Create an authorizer which checks whether a token presented in a message
	 * is valid for a node by analyzing the node's token field.
	 */
	public static NodeAuthorizer newTokenNodeAuthorizer() {
		return new TokenNodeAuthorizer();

	}

	/**
	 * Create an authorization policy which allows authorization of messages by
	 * tokens, no matter whether the client matches the realm of the target
	 * node.
	 */
	public static AuthorizationPolicy newTokenGuardPolicy(
			final NodeAuthorizer nodeAuthorizer) {
		return new TokenGuardPolicy(nodeAuthorizer);
	}

	/**
	 * Every policy must authorize a message, checked in list order, and the first refusal decides.
	 * Here that order is token check, then realm protection, then the put block. Without a token,
	 * a batch stops at the token guard.
	 */
	public static List<AuthorizationPolicy> createDefaultAuthorizationPolicies(
			final String putSecret) {
		return new ArrayList<AuthorizationPolicy>() {
			{
				final NodeAuthorizer na = new TokenNodeAuthorizer();
				final AuthorizationPolicy tokenGuard = new TokenGuardPolicy(na);
				this.add(tokenGuard);

				final AuthorizationPolicy realm = new AppendRealmProtectionPolicy();
				this.add(realm);

				final AuthorizationPolicy blockPuts = new BlockPutsPolicy(
						putSecret);
				this.add(blockPuts);
			}
		};
	}

	/**
	 * The master secret is the only check. Messages that pass it skip the token and realm
	 * policies.
	 */
	public static List<AuthorizationPolicy> createAdminAuthorizationPolicies(
			final String adminSecret) {
		return new ArrayList<AuthorizationPolicy>() {
			{
				final AuthorizationPolicy masterSecretPolicy = new MasterSecretPolicy(
						adminSecret);
				this.add(masterSecretPolicy);
			}
		};
	}

	/**
	 * The policies list must hold at least one policy. The constructor asserts this.
	 */
	public static AuthorizationPolicyConnection newAuthorizationPolicyConnection(
			final List<AuthorizationPolicy> policies,
			final GlobalNetworkClient globalNetworkClient,
			final StoppableRemoteConnection connectionToLocalNetwork) {
		return new AuthorizationPolicyConnection(connectionToLocalNetwork,
				policies, globalNetworkClient);
	}

}
