/*
 * Stand-in for the service library's callback, which no registry serves.
 */
package de.mxro.service.callbacks;

public interface ShutdownCallback {

	void onSuccess();

	void onFailure(Throwable t);

}
