/*
 * Wraps the shared CoreDsl; in the example the same instance also backs the local network.
 */
package nx.server;

import one.core.dsl.CoreDsl;

/**
 * The server's access to the shared graph.
 */
public class GlobalNetworkClient {

	/* Fields */

	private final CoreDsl dsl;

	/* Properties */

	public CoreDsl getDsl() {
		return dsl;
	}

	/* Constructors */

	public GlobalNetworkClient(final CoreDsl dsl) {
		this.dsl = dsl;
	}

}
