/*
 * The single call every connection here implements, the policy connection, the filter and the
 * local network alike; the answer may arrive before call returns.
 */
package nx.remote;

import java.util.List;

import delight.async.callbacks.ListCallback;

import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteResponse;

/**
 * Answers a batch of messages with one response per message, in the batch's order.
 */
public interface RemoteConnection {

	void call(List<RemoteMessage> messages, ListCallback<RemoteResponse> callback);

}
