/*
 * Stand-in for the utility library, which no registry serves: only the call this project makes.
 */
package mx.gwtutils;

import java.util.ArrayList;
import java.util.List;

public class MxroGWTUtils {

	/**
	 * The ancestors of uri below its host, top-down, the direct parent last: http://h/a/b/c has
	 * http://h/a and http://h/a/b.
	 */
	public static List<String> getParentsInRealm(final String uri) {
		final List<String> parents = new ArrayList<>();
		final int scheme = uri.indexOf("://");
		final int host = uri.indexOf('/', scheme < 0 ? 0 : scheme + 3);
		if (host < 0) {
			return parents;
		}
		for (int slash = uri.indexOf('/', host + 1); slash >= 0; slash = uri.indexOf('/', slash + 1)) {
			parents.add(uri.substring(0, slash));
		}
		return parents;
	}

}
