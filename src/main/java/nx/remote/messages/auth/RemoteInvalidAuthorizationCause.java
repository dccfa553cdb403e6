package nx.remote.messages.auth;

/**
 * Why a message was refused.
 */
public interface RemoteInvalidAuthorizationCause {
}
