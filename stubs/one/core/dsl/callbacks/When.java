/*
 * Stand-in for the graph database client's callbacks (see one.core.dsl.CoreDsl).
 */
package one.core.dsl.callbacks;

import one.core.dsl.callbacks.results.WithCommittedResult;
import one.core.dsl.callbacks.results.WithLoadResult;
import one.core.dsl.callbacks.results.WithUnauthorizedContext;
import one.core.dsl.callbacks.results.WithUndefinedContext;

public class When {

	/* Callbacks */

	/**
	 * Not generic, so that a raw Loaded and a Loaded&lt;Object&gt; both override thenDo.
	 */
	public static abstract class LoadedCallback {

		public abstract void thenDo(WithLoadResult<Object> result);

		public void onUndefined(final WithUndefinedContext context) {
			onFailure(new Exception("Node is not defined."));
		}

		public void onUnauthorized(final WithUnauthorizedContext context) {
			onFailure(new Exception("Not authorized to load node: " + context.cause()));
		}

		public abstract void onFailure(Throwable t);

	}

	public static abstract class Loaded<T> extends LoadedCallback {
	}

	public static abstract class Committed {

		public abstract void thenDo(WithCommittedResult result);

		public abstract void onFailure(Throwable t);

	}

}
