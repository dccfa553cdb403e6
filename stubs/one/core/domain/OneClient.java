/*
 * Stand-in for the graph database client (see one.core.dsl.CoreDsl).
 */
package one.core.domain;

import one.core.dsl.CoreDsl;

public interface OneClient {

	CoreDsl one();

}
