/*
 * Marker for anything a connection can carry in a batch.
 */
package nx.remote.messages;

public interface RemoteMessage {
}
