/*
 * Stand-in for the graph database client's node reference (see one.core.dsl.CoreDsl).
 */
package one.core.nodes;

public interface OneTypedReference<T> {

	String getId();

}
