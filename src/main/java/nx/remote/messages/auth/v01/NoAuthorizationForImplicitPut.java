/*
 * Refuses appending an outside node the presented secret cannot write where it lands.
 */
package nx.remote.messages.auth.v01;

import nx.remote.messages.auth.RemoteInvalidAuthorizationCause;

public class NoAuthorizationForImplicitPut implements RemoteInvalidAuthorizationCause {
}
