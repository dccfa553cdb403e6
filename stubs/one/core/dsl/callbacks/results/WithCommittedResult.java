/*
 * Stand-in for the graph database client's callback results (see one.core.dsl.CoreDsl).
 */
package one.core.dsl.callbacks.results;

public interface WithCommittedResult {
}
