/*
 * Marker for one answer, at its message's index in the batch.
 */
package nx.remote.messages;

public interface RemoteResponse {
}
