package nx.server.auth;

import static nx.auth.v01.Token.Authorization.READONLY;
import static nx.auth.v01.Token.Authorization.READWRITE;
import static nx.auth.v01.Token.Authorization.WRITEONLY;
import static nx.server.auth.TestGraph.DOCS;
import static nx.server.auth.TestGraph.PUB;
import static nx.server.auth.TestGraph.REPORT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import nx.auth.v01.Token.Authorization;
import nx.remote.messages.auth.v01.NoMatchingTokenFound;
import nx.remote.messages.auth.v01.TokenHasInsufficientAuthorization;

import one.core.domain.OneClient;
import one.core.dsl.callbacks.WhenShutdown;

import org.junit.Test;

public class TokenNodeAuthorizerTest {

	private final TestGraph graph = new TestGraph();

	private Object check(final String uri, final String token, final Authorization level) {
		return graph.authorizeNode(NxServerAuth.newTokenNodeAuthorizer(), uri, token, level, graph.dsl.createClient());
	}

	@Test
	public void grantsANodeToATokenItHolds() {
		assertEquals(REPORT, check(REPORT, "read", READONLY));
	}

	@Test
	public void matchesTheSecretAndTheAuthorization() {
		assertEquals(DOCS, check(DOCS, "edit", WRITEONLY));

		final TokenHasInsufficientAuthorization low = (TokenHasInsufficientAuthorization) check(PUB, "view", WRITEONLY);
		assertEquals(WRITEONLY, low.requested);
		assertEquals(READONLY, low.found);

		assertEquals(Arrays.asList("viewer"),
				((NoMatchingTokenFound) check(PUB, "edit", READONLY)).identificationOfAcceptedAuthorizations);
	}

	@Test
	public void walksUpToTheParentsInRealm() {
		assertEquals(DOCS, check(DOCS + "/plain", "edit", READWRITE));
		assertEquals(DOCS, check(REPORT, "edit", WRITEONLY));
		assertEquals(Arrays.asList("reader", "editor"),
				((NoMatchingTokenFound) check(REPORT, "nope", READONLY)).identificationOfAcceptedAuthorizations);

		graph.dsl.store("http://h/gone/orphan", "Orphan", null);
		assertTrue(check("http://h/gone/orphan", "edit", READONLY) instanceof NoMatchingTokenFound);

		assertEquals(DOCS + "/new", check(DOCS + "/new", "nope", READONLY));
	}

	@Test
	public void answersGrantsForANodeAndItsChildrenFromTheCache() {
		final NodeAuthorizer authorizer = NxServerAuth.newTokenNodeAuthorizer();
		final OneClient client = graph.dsl.createClient();
		assertEquals(DOCS, graph.authorizeNode(authorizer, DOCS + "/plain", "edit", WRITEONLY, client));

		graph.dsl.shutdown(client).and(new WhenShutdown() {

			@Override
			public void thenDo() {
			}

			@Override
			public void onFailure(final Throwable t) {
			}
		});
		assertEquals(DOCS + "/plain", graph.authorizeNode(authorizer, DOCS + "/plain", "edit", WRITEONLY, client));
		assertEquals(REPORT, graph.authorizeNode(authorizer, REPORT, "edit", WRITEONLY, client));
		assertTrue(graph.authorizeNode(authorizer, REPORT, "edit", READONLY, client) instanceof Throwable);
	}

}
