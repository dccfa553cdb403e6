/*
 * Decorates another connection so each resolved node passes through a NodeFilter before the caller
 * sees it. Refusals and all other responses pass untouched, and a failure of the wrapped
 * connection is forwarded as it is.
 */
package nx.remote.utils;

import java.util.ArrayList;
import java.util.List;

import delight.async.callbacks.ListCallback;

import nx.core.utils.NodeFilter;
import nx.remote.RemoteConnection;
import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteResponse;
import nx.remote.messages.v01.ResolveResponseData;

/**
 * Calls the wrapped connection and passes the node of each of its responses through the filter.
 */
public class FilterRemoteConnectionCallbacks implements RemoteConnection {

	/* Fields */

	private final RemoteConnection decoratedConnection;

	private final NodeFilter filter;

	/* Callers */

	@Override
	public void call(final List<RemoteMessage> messages, final ListCallback<RemoteResponse> callback) {
		decoratedConnection.call(messages, new ListCallback<RemoteResponse>() {

			@Override
			public void onSuccess(final List<RemoteResponse> responses) {
				final List<RemoteResponse> filtered = new ArrayList<>(responses.size());
				for (final RemoteResponse response : responses) {
					// A new ResolveResponseData is built instead of setting the node on the old
					// one, so the wrapped connection's response objects stay unchanged; a filter
					// returning null leaves the slot with a null node, never removes it.
					if (response instanceof ResolveResponseData) {
						final ResolveResponseData resolved = new ResolveResponseData();
						resolved.node = filter.filter(((ResolveResponseData) response).node);
						filtered.add(resolved);
					} else {
						filtered.add(response);
					}
				}
				// Same length and order as the wrapped connection's answer, so indexes still match
				// the batch.
				callback.onSuccess(filtered);
			}

			@Override
			public void onFailure(final Throwable t) {
				callback.onFailure(t);
			}
		});
	}

	/* Constructors */

	public FilterRemoteConnectionCallbacks(final RemoteConnection decoratedConnection, final NodeFilter filter) {
		this.decoratedConnection = decoratedConnection;
		this.filter = filter;
	}

}
