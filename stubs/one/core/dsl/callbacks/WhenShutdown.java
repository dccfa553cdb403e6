/*
 * Stand-in for the graph database client's callbacks (see one.core.dsl.CoreDsl).
 */
package one.core.dsl.callbacks;

public interface WhenShutdown {

	void thenDo();

	void onFailure(Throwable t);

}
