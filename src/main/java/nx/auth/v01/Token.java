/*
 * Holds one access token as an immutable node: its URI, a public identification, the secret a
 * message must present, and the level it grants. Two tokens are equal only when all four parts are
 * equal, which the tests rely on when comparing a token read from the graph with a newly built
 * one.
 */
package nx.auth.v01;

import java.util.Objects;

import nx.core.Addressable;

/**
 * A token node. The identification is its public name; the secret is what a message presents.
 */
public class Token implements Addressable {

	/* Types */

	public enum Authorization {
		/**
		 * NxServerInternalUtils lets READWRITE meet a request for any level, while READONLY and
		 * WRITEONLY each meet only a request for themselves.
		 */
		READONLY, WRITEONLY, READWRITE
	}

	/* Fields */

	private final String uri;

	private final String identification;

	private final String secret;

	private final Authorization authorization;

	/* Properties */

	@Override
	public String getURI() {
		return uri;
	}

	public String getIdentification() {
		return identification;
	}

	public String getSecret() {
		return secret;
	}

	public Authorization getAuthorization() {
		return authorization;
	}

	/* Values */

	@Override
	public boolean equals(final Object other) {
		if (!(other instanceof Token)) {
			return false;
		}
		final Token token = (Token) other;
		// Null parts count as equal to null; the level is compared by identity, since each enum
		// constant is a single instance.
		return Objects.equals(uri, token.uri) && Objects.equals(identification, token.identification)
				&& Objects.equals(secret, token.secret) && authorization == token.authorization;
	}

	@Override
	public int hashCode() {
		// Built from the same four parts as equals, so equal tokens always hash alike.
		return Objects.hash(uri, identification, secret, authorization);
	}

	/* Constructors */

	public Token(final String uri, final String identification, final String secret,
			final Authorization authorization) {
		this.uri = uri;
		this.identification = identification;
		this.secret = secret;
		this.authorization = authorization;
	}

}
