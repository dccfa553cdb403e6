/*
 * Stand-in for the graph database client's engine, which no registry serves: an in-memory graph
 * shared by every client this engine creates. Each node has a URI, a value and an ordered list of
 * child URIs; every operation answers at once, in the calling thread.
 */
package one.core.dsl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import one.core.domain.OneClient;
import one.core.dsl.callbacks.When;
import one.core.dsl.callbacks.WhenShutdown;
import one.core.dsl.callbacks.results.WithCommittedResult;
import one.core.dsl.callbacks.results.WithLoadResult;
import one.core.nodes.OneTypedReference;

public class CoreDsl {

	/* Interfaces */

	public interface In<R> {

		R in(OneClient client);

	}

	public interface And<C> {

		void and(C callback);

	}

	public interface Select {

		In<List<String>> allChildrenFast();

	}

	public interface NewNode {

		OneTypedReference<Object> asReference();

	}

	/* Fields */

	private final Map<String, Object> values = new ConcurrentHashMap<>();

	private final Map<String, CopyOnWriteArrayList<String>> children = new ConcurrentHashMap<>();

	private final Set<OneClient> shutDownClients = ConcurrentHashMap.newKeySet();

	/* Clients */

	public OneClient createClient() {
		return new OneClient() {

			@Override
			public CoreDsl one() {
				return CoreDsl.this;
			}
		};
	}

	public And<When.Committed> commit(final OneClient client) {
		return callback -> {
			if (shutDownClients.contains(client)) {
				callback.onFailure(new IllegalStateException("Client was shut down."));
			} else {
				callback.thenDo(new WithCommittedResult() {
				});
			}
		};
	}

	public And<WhenShutdown> shutdown(final OneClient client) {
		return callback -> {
			shutDownClients.add(client);
			callback.thenDo();
		};
	}

	/* Nodes */

	/**
	 * For the host: stores value at uri and lists uri as a child of parentUri, or as a top node
	 * when parentUri is null.
	 */
	public void store(final String uri, final Object value, final String parentUri) {
		values.put(uri, value);
		if (parentUri != null) {
			children.computeIfAbsent(parentUri, key -> new CopyOnWriteArrayList<>()).addIfAbsent(uri);
		}
	}

	public OneTypedReference<Object> reference(final String uri) {
		return () -> uri;
	}

	public NewNode newNode(final String uri) {
		return () -> reference(uri);
	}

	/**
	 * node is a OneTypedReference.
	 */
	public In<And<When.LoadedCallback>> load(final Object node) {
		final String uri = ((OneTypedReference<?>) node).getId();
		return client -> callback -> {
			if (shutDownClients.contains(client)) {
				callback.onFailure(new IllegalStateException("Client was shut down."));
			} else if (!values.containsKey(uri)) {
				callback.onUndefined(() -> client);
			} else {
				callback.thenDo(new WithLoadResult<Object>() {

					@Override
					public OneTypedReference<Object> loadedNode() {
						return reference(uri);
					}

					@Override
					public OneClient client() {
						return client;
					}
				});
			}
		};
	}

	public In<Object> dereference(final OneTypedReference<?> reference) {
		return client -> values.get(reference.getId());
	}

	public Select selectFrom(final OneTypedReference<?> reference) {
		return () -> client -> children.getOrDefault(reference.getId(), new CopyOnWriteArrayList<>());
	}

}
