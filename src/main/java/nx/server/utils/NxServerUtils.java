/*
 * Splits one batch between two connections and reassembles the answers in the batch's order.
 * CallEntry remembers each message's place, call sends one connection its share and writes its
 * answers into a shared array, and callAndJoin answers once a two-count latch has heard from both
 * calls.
 */
package nx.server.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import delight.async.callbacks.ListCallback;
import delight.async.flow.CallbackLatch;

import nx.remote.RemoteConnection;
import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteResponse;

public class NxServerUtils {

	/* Types */

	/**
	 * A message and its index in the batch it came in.
	 */
	public static class CallEntry {

		private final int index;

		private final RemoteMessage message;

		public CallEntry(final int index, final RemoteMessage message) {
			this.index = index;
			this.message = message;
		}

	}

	/* Callers */

	/**
	 * Calls each connection with its entries' messages and answers one list holding every response
	 * at its entry's index. The first failure of either goes to onFailure.
	 */
	public static void callAndJoin(final List<CallEntry> entriesA, final RemoteConnection connectionA,
			final List<CallEntry> entriesB, final RemoteConnection connectionB,
			final ListCallback<RemoteResponse> callback) {
		// Slots are filled by entry index, so the indexes of both lists together must cover 0 to
		// size minus one once each; a gap stays null and an index too large throws.
		final RemoteResponse[] joined = new RemoteResponse[entriesA.size() + entriesB.size()];
		final CallbackLatch latch = new CallbackLatch(2) {

			@Override
			public void onCompleted() {
				callback.onSuccess(Arrays.asList(joined));
			}

			@Override
			public void onFailed(final Throwable t) {
				callback.onFailure(t);
			}
		};
		// Both calls are made even when a list is empty, since the latch needs two registrations;
		// for A holding indexes 0 and 2 and B holding 1, the answer is [A's first, B's first, A's
		// second].
		call(entriesA, connectionA, joined, latch);
		call(entriesB, connectionB, joined, latch);
	}

	private static void call(final List<CallEntry> entries, final RemoteConnection connection,
			final RemoteResponse[] joined, final CallbackLatch latch) {
		final List<RemoteMessage> messages = new ArrayList<>(entries.size());
		for (final CallEntry entry : entries) {
			messages.add(entry.message);
		}
		connection.call(messages, new ListCallback<RemoteResponse>() {

			@Override
			public void onSuccess(final List<RemoteResponse> responses) {
				for (int i = 0; i < entries.size(); i++) {
					// The connection must answer with at least as many responses as messages, in
					// order, or get(i) throws.
					joined[entries.get(i).index] = responses.get(i);
				}
				latch.registerSuccess();
			}

			@Override
			public void onFailure(final Throwable t) {
				latch.registerFail(t);
			}
		});
	}

}
