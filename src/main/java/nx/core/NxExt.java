/*
 * Tells whether a node is a bare Reference rather than a loaded node.
 */
package nx.core;

import nx.core.nodes.v01.Reference;

public class NxExt {

	public static boolean isReference(final Addressable node) {
		return node instanceof Reference;
	}

}
