/*
 * Removes token nodes whose secret is in a given set, leaving every other node, null included, as
 * it is.
 */
package nx.server.auth.internal;

import java.util.Set;

import nx.auth.v01.Token;
import nx.core.utils.NodeFilter;

/**
 * Takes out every Token whose secret is one of the given secrets; other nodes pass unchanged.
 */
public class SecretFilter implements NodeFilter {

	/* Fields */

	private final Set<String> secrets;

	/* Filter */

	@Override
	public Object filter(final Object node) {
		// Matching is by secret alone; the token's URI and level play no part.
		if (node instanceof Token && secrets.contains(((Token) node).getSecret())) {
			return null;
		}
		return node;
	}

	/* Constructors */

	public SecretFilter(final Set<String> secrets) {
		this.secrets = secrets;
	}

}
