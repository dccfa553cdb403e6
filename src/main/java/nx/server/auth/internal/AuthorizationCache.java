/*
 * Records successful authorizations as (URI, secret, level) triples in a concurrent set and
 * answers later checks from it, so a grant on a node also covers every node below it in the same
 * realm.
 */
package nx.server.auth.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mx.gwtutils.MxroGWTUtils;

import nx.auth.v01.Token.Authorization;
import nx.core.Addressable;
import nx.server.auth.AuthorizationPolicy.AuthCallback;

/**
 * Remembers which token was granted which authorization for which node. A grant holds for the
 * node's children in realm too.
 */
public class AuthorizationCache {

	/* Fields */

	private final Set<List<Object>> grants = ConcurrentHashMap.newKeySet();

	/* Cache */

	public boolean triggerCallbackBasedOnCacheIfPossible(final Addressable node, final String token,
			final Authorization authorization, final AuthCallback callback) {
		// Realm parents are checked first, then the node itself; a hit calls onAuthorized with the
		// node asked about, not the parent that was granted.
		final List<String> uris = new ArrayList<>(MxroGWTUtils.getParentsInRealm(node.getURI()));
		uris.add(node.getURI());
		for (final String uri : uris) {
			// Lists compare by content, so a freshly built triple finds the stored one; the level
			// must match exactly, so a cached READWRITE grant is not found by a READONLY lookup.
			if (grants.contains(Arrays.asList(uri, token, authorization))) {
				callback.onAuthorized(node);
				return true;
			}
		}
		// On false the callback has not been called, and the caller still has to decide.
		return false;
	}

	public void cacheSuccessfulAuthorization(final Addressable node, final String token,
			final Authorization authorization) {
		grants.add(Arrays.asList(node.getURI(), token, authorization));
	}

}
