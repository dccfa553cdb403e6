/*
 * Compares a presented secret with a node's tokens and reports through exactly one MatchCallback
 * method.
 */
package nx.server.utils;

import java.util.List;

import nx.auth.v01.Token;
import nx.auth.v01.Token.Authorization;
import nx.remote.utils.NxRemoteUtils.MatchCallback;

public class NxServerInternalUtils {

	/**
	 * A token with the presented secret matches when its authorization is the requested one or
	 * READWRITE. A secret found only with a lower authorization reports that authorization.
	 */
	public static void matchesToken(final String presented, final List<Token> tokens,
			final Authorization requested, final MatchCallback callback) {
		Authorization wrongAuthorization = null;
		for (final Token token : tokens) {
			// Tokens with other secrets are skipped; a token whose secret is null throws
			// NullPointerException here.
			if (!token.getSecret().equals(presented)) {
				continue;
			}
			if (token.getAuthorization() == requested || token.getAuthorization() == Authorization.READWRITE) {
				callback.onMatchingTokenFound();
				return;
			}
			// A later too-low match overwrites an earlier one, so the last is reported; for
			// WRITEONLY with READONLY then READWRITE tokens holding the secret, the second still
			// ends in onMatchingTokenFound.
			wrongAuthorization = token.getAuthorization();
		}
		if (wrongAuthorization != null) {
			callback.onTokenWithWrongAuthorizationFound(wrongAuthorization);
		} else {
			callback.onNoMatchingTokenFound();
		}
	}

}
