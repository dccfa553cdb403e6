/*
 * A connection that can also be shut down, answering through a callback.
 */
package nx.remote;

import de.mxro.service.callbacks.ShutdownCallback;

public interface StoppableRemoteConnection extends RemoteConnection {

	void stop(ShutdownCallback callback);

}
