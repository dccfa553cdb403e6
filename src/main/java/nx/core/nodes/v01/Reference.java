/*
 * Names a node by URI alone; getURI and getId both return that URI, so the engine's references and
 * this code's Addressable lookups use the same key.
 */
package nx.core.nodes.v01;

import nx.core.Addressable;

import one.core.nodes.OneTypedReference;

/**
 * Points at the node stored at a URI; the engine loads it as it loads its own references.
 */
public class Reference<T> implements Addressable, OneTypedReference<T> {

	/* Fields */

	private final String uri;

	/* Properties */

	@Override
	public String getURI() {
		return uri;
	}

	@Override
	public String getId() {
		return uri;
	}

	/* Constructors */

	public Reference(final String uri) {
		this.uri = uri;
	}

}
