/*
 * Stand-in for the graph database client's callback results (see one.core.dsl.CoreDsl).
 */
package one.core.dsl.callbacks.results;

import one.core.domain.OneClient;
import one.core.nodes.OneTypedReference;

public interface WithLoadResult<T> {

	OneTypedReference<T> loadedNode();

	OneClient client();

}
