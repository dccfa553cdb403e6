/*
 * Implemented by SecretFilter; FilterRemoteConnectionCallbacks applies it per resolved node.
 */
package nx.core.utils;

/**
 * Changes or removes (returns null for) a node before it leaves the server.
 */
public interface NodeFilter {

	Object filter(Object node);

}
