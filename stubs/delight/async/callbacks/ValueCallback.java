/*
 * Stand-in for the async callbacks library, which no registry serves.
 */
package delight.async.callbacks;

public interface ValueCallback<T> {

	void onSuccess(T value);

	void onFailure(Throwable t);

}
