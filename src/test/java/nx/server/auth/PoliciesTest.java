/*
 * Checks each default policy on its own through TestGraph.authorize, plus the first admin policy
 * and the order of the default list. As these assertions read it, authorize yields the authorized
 * node's URI or the string "authorized" on success and the refusal cause otherwise.
 * defaults.get(1) is the realm protection policy and get(2) the put block, the order the last test
 * pins down.
 */
package nx.server.auth;

import static nx.auth.v01.Token.Authorization.READONLY;
import static nx.auth.v01.Token.Authorization.READWRITE;
import static nx.auth.v01.Token.Authorization.WRITEONLY;
import static nx.server.auth.TestGraph.DOCS;
import static nx.server.auth.TestGraph.PUB;
import static nx.server.auth.TestGraph.REPORT;
import static nx.server.auth.TestGraph.put;
import static nx.server.auth.TestGraph.resolve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import nx.auth.v01.Token;
import nx.auth.v01.Token.Authorization;
import nx.core.Nx;
import nx.core.statements.v01.AppendStatement;
import nx.core.statements.v01.InsertStatement;
import nx.persistence.ModifyingStatement;
import nx.persistence.statements.v01.ManagedAppendStatement;
import nx.persistence.statements.v01.ManagedInsertStatement;
import nx.remote.messages.AuthorizedRemoteNetworkMessage;
import nx.remote.messages.CommitMessage;
import nx.remote.messages.auth.v01.NoAuthorizationForImplicitPut;
import nx.remote.messages.auth.v01.NoAuthorizationForPut;
import nx.remote.messages.auth.v01.NoMatchingTokenFound;
import nx.remote.messages.auth.v01.NodeToBeAppendedConflictedWithExistingNode;
import nx.remote.messages.auth.v01.TokenHasInsufficientAuthorization;
import nx.remote.messages.v01.ClearVersionsMessageData;
import nx.remote.messages.v01.PostMessage;
import nx.remote.messages.v01.PullVersionsMessageData;
import nx.remote.messages.v01.UnauthorizedRequestResponseData;
import nx.server.auth.internal.policies.AppendRealmProtectionPolicy;
import nx.server.auth.internal.policies.BlockPutsPolicy;
import nx.server.auth.internal.policies.TokenGuardPolicy;

import org.junit.Test;

public class PoliciesTest {

	private final TestGraph graph = new TestGraph();

	private final List<AuthorizationPolicy> defaults = NxServerAuth.createDefaultAuthorizationPolicies("put-secret");

	private static CommitMessage commit(final String uri, final String token, final ModifyingStatement statement) {
		return new CommitMessage(Nx.reference(uri), token, new CommitMessage.Version(statement));
	}

	/**
	 * Commits to PUB an append of the given node, presenting the given secret, and runs only the
	 * realm protection policy.
	 */
	private Object append(final Object node, final String token) {
		return graph.authorize(defaults.get(1),
				commit(PUB, token, new ManagedAppendStatement(new AppendStatement(node, Nx.reference(PUB)))));
	}

	private static Token token(final String uri, final String secret) {
		// Always READWRITE with the same identification, so two such tokens differ only by URI and
		// secret.
		return new Token(uri, "editor", secret, READWRITE);
	}

	/* Token guard */

	@Test
	public void tokenGuardChecksTheMessagesTokenForItsNode() {
		final AuthorizationPolicy guard = NxServerAuth.newTokenGuardPolicy(NxServerAuth.newTokenNodeAuthorizer());
		// A resolve asks READONLY, which the view secret meets on PUB; a post asks WRITEONLY,
		// which the token matched by that secret does not grant.
		assertEquals(PUB, graph.authorize(guard, resolve(PUB, "view")));
		assertTrue(graph.authorize(guard, new PostMessage(Nx.reference(PUB), "view")) instanceof TokenHasInsufficientAuthorization);
	}

	@Test
	public void tokenGuardAsksTheAuthorizationOfEachMessageKind() {
		final List<Authorization> asked = new ArrayList<>();
		final AuthorizationPolicy guard = NxServerAuth.newTokenGuardPolicy(
				(node, token, level, client, callback) -> asked.add(level));
		for (final AuthorizedRemoteNetworkMessage message : Arrays.asList(put(PUB, "t"),
				new PostMessage(Nx.reference(PUB), "t"), resolve(PUB, "t"), new PullVersionsMessageData(Nx.reference(PUB), "t"),
				new ClearVersionsMessageData(Nx.reference(PUB), "t"))) {
			graph.authorize(guard, message);
		}
		// put and post ask WRITEONLY, resolve and pull READONLY, clear READWRITE.
		assertEquals(Arrays.asList(WRITEONLY, WRITEONLY, READONLY, READONLY, READWRITE), asked);

		try {
			// A message kind the guard does not know throws IllegalStateException instead of being
			// refused.
			graph.authorize(guard, new AuthorizedRemoteNetworkMessage(Nx.reference(PUB), "t") {
			});
			fail();
		} catch (final IllegalStateException expected) {
		}
	}

	/* Append realm protection */

	@Test
	public void realmProtectionLetsANodeInsideItsTargetBeAppended() {
		// The appended token's URI lies below PUB, so the secret nope is never checked and the
		// result is that URI.
		assertEquals(PUB + "/new", append(token(PUB + "/new", "nope"), "nope"));
	}

	@Test
	public void realmProtectionChecksANodeFromOutsideItsTarget() {
		// A bare reference to an existing node outside the target passes even with nope.
		assertEquals(DOCS, append(Nx.reference(DOCS), "nope"));
		// A token identical to the one stored at DOCS/editor passes; the same URI with another
		// secret conflicts.
		assertEquals(DOCS + "/editor", append(token(DOCS + "/editor", "edit"), "nope"));
		assertTrue(append(token(DOCS + "/editor", "other"), "nope") instanceof NodeToBeAppendedConflictedWithExistingNode);
		// A new token at a URI outside DOCS, PUB and REPORT is refused even with edit.
		assertTrue(append(token("http://elsewhere", "x"), "edit") instanceof NoAuthorizationForImplicitPut);
		// A new token below DOCS is an implicit put on DOCS: edit is accepted there and yields
		// DOCS, read is not.
		assertEquals(DOCS, append(token(DOCS + "/fresh", "x"), "edit"));
		assertTrue(append(token(DOCS + "/fresh", "x"), "read") instanceof NoAuthorizationForImplicitPut);

		// An insert is checked like an append.
		assertTrue(graph.authorize(defaults.get(1), commit(PUB, "nope", new ManagedInsertStatement(
				new InsertStatement(token(DOCS + "/editor", "other"), Nx.reference(PUB))))) instanceof NodeToBeAppendedConflictedWithExistingNode);
		// Messages that append nothing pass this policy whatever secret they present.
		assertEquals("authorized", graph.authorize(defaults.get(1), put(PUB, "nope")));
		assertEquals("authorized", graph.authorize(defaults.get(1), resolve(PUB, "nope")));
	}

	/* Put block */

	@Test
	public void putBlockLetsOnlyThePutSecretCommitAPut() {
		// Only a put presenting the configured put secret passes; edit is refused.
		assertEquals("authorized", graph.authorize(defaults.get(2), put(REPORT, "put-secret")));
		assertTrue(graph.authorize(defaults.get(2), put(REPORT, "edit")) instanceof NoAuthorizationForPut);
	}

	@Test
	public void putBlockPassesEveryOtherMessage() {
		assertEquals("authorized", graph.authorize(defaults.get(2), resolve(REPORT, "edit")));
		// A commit of an append is not a put, so it passes with any secret.
		assertEquals("authorized", graph.authorize(defaults.get(2),
				commit(REPORT, "edit", new ManagedAppendStatement(new AppendStatement(Nx.reference(PUB), Nx.reference(REPORT))))));
	}

	/* Master secret */

	@Test
	public void masterSecretPolicyAcceptsOnlyTheAdminSecret() {
		// The first admin policy accepts exactly the configured master secret.
		final AuthorizationPolicy master = NxServerAuth.createAdminAuthorizationPolicies("master").get(0);
		assertEquals("authorized", graph.authorize(master, resolve(PUB, "master")));
		// The refusal lists a fixed message instead of token names.
		assertEquals(Arrays.asList("Only accepts master token."),
				((NoMatchingTokenFound) graph.authorize(master, resolve(PUB, "view"))).identificationOfAcceptedAuthorizations);
	}

	/* Policy lists */

	@Test
	public void defaultListDecidesByItsFirstRefusal() {
		// The exact order is asserted; reordering the list changes which refusal a caller sees.
		assertEquals(Arrays.asList(TokenGuardPolicy.class, AppendRealmProtectionPolicy.class, BlockPutsPolicy.class),
				defaults.stream().map(Object::getClass).collect(Collectors.toList()));
		final UnauthorizedRequestResponseData refused = (UnauthorizedRequestResponseData) TestGraph.call(
				NxServerAuth.newAuthorizationPolicyConnection(defaults, graph.global, graph.local), put(REPORT, "nope")).get(0);
		assertTrue(refused.cause instanceof NoMatchingTokenFound);
	}

}
