/*
 * Gives a node its URI, the key references, caches and policies use.
 */
package nx.core;

/**
 * A node that has a URI.
 */
public interface Addressable {

	String getURI();

}
