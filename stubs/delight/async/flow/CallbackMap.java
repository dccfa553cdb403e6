/*
 * Stand-in for the async callbacks library, which no registry serves.
 */
package delight.async.flow;

import java.util.Arrays;
import java.util.List;

import delight.async.callbacks.ListCallback;
import delight.async.callbacks.ValueCallback;

/**
 * Hands every key's value to the callback, in the keys' order, once all have succeeded. The first
 * failure goes to onFailure, once.
 */
public class CallbackMap<K, V> {

	/* Fields */

	private final List<K> keys;

	private final Object[] values;

	private final boolean[] handedOut;

	private final CallbackLatch latch;

	/* Callbacks */

	public synchronized ValueCallback<V> createCallback(final K key) {
		int free = 0;
		while (handedOut[free] || !keys.get(free).equals(key)) {
			free++;
		}
		handedOut[free] = true;
		final int index = free;
		return new ValueCallback<V>() {

			@Override
			public void onSuccess(final V value) {
				values[index] = value;
				latch.registerSuccess();
			}

			@Override
			public void onFailure(final Throwable t) {
				latch.registerFail(t);
			}
		};
	}

	/* Constructors */

	public CallbackMap(final List<K> keys, final ListCallback<V> callback) {
		this.keys = keys;
		this.values = new Object[keys.size()];
		this.handedOut = new boolean[keys.size()];
		this.latch = new CallbackLatch(keys.size()) {

			@SuppressWarnings("unchecked")
			@Override
			public void onCompleted() {
				callback.onSuccess((List<V>) Arrays.asList(values));
			}

			@Override
			public void onFailed(final Throwable t) {
				callback.onFailure(t);
			}
		};
	}

}
