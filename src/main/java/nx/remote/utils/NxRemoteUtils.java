/*
 * Small type checks on messages and responses, plus the callback that token matching answers
 * through.
 */
package nx.remote.utils;

import nx.auth.v01.Token.Authorization;
import nx.remote.messages.CommitMessage;
import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteResponse;
import nx.remote.messages.v01.UnauthorizedRequestResponseData;

public class NxRemoteUtils {

	/* Interfaces */

	/**
	 * The outcome of comparing a presented token with the tokens a node accepts.
	 */
	public static interface MatchCallback {

		/**
		 * Exactly one of the three is called per match, as matchesToken in NxServerInternalUtils
		 * shows.
		 */
		void onMatchingTokenFound();

		void onNoMatchingTokenFound();

		/**
		 * Receives the level of the last token whose secret matched but whose level was too low.
		 */
		void onTokenWithWrongAuthorizationFound(Authorization foundAuthorization);

	}

	/* Messages */

	public static boolean isCommitMessage(final RemoteMessage message) {
		return message instanceof CommitMessage;
	}

	public static CommitMessage asCommitMessage(final RemoteMessage message) {
		// Throws ClassCastException unless isCommitMessage holds, so check that first.
		return (CommitMessage) message;
	}

	public static boolean isUnauthorized(final RemoteResponse response) {
		return response instanceof UnauthorizedRequestResponseData;
	}

}
