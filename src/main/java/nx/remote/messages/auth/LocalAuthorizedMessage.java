package nx.remote.messages.auth;

import nx.remote.messages.RemoteResponse;

/**
 * Stands for a message that passed every policy.
 */
public class LocalAuthorizedMessage implements RemoteResponse {
}
