/*
 * Makes untyped references from a URI or from any Addressable's URI.
 */
package nx.core;

import nx.core.nodes.v01.Reference;

public class Nx {

	public static Reference<Object> reference(final String uri) {
		return new Reference<>(uri);
	}

	public static Reference<Object> reference(final Addressable node) {
		return reference(node.getURI());
	}

}
