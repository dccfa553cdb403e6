/*
 * Stand-in for the async callbacks library, which no registry serves.
 */
package delight.async.callbacks;

import java.util.List;

public interface ListCallback<T> {

	void onSuccess(List<T> values);

	void onFailure(Throwable t);

}
