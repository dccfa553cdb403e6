/*
 * Runs the policy connection with the default policies over a TestGraph and checks what reaches
 * the local network, what the caller gets in each slot, that secrets presented in a batch are
 * filtered out of its answers, that the batch's client is shut down before any answer or failure,
 * and that stop reaches the local network.
 */
package nx.server.auth;

import static nx.server.auth.TestGraph.DOCS;
import static nx.server.auth.TestGraph.PUB;
import static nx.server.auth.TestGraph.REPORT;
import static nx.server.auth.TestGraph.call;
import static nx.server.auth.TestGraph.put;
import static nx.server.auth.TestGraph.resolve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.mxro.service.callbacks.ShutdownCallback;

import delight.async.callbacks.ListCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nx.auth.v01.Token;
import nx.auth.v01.Token.Authorization;
import nx.remote.RemoteConnection;
import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteResponse;
import nx.remote.messages.auth.v01.InsufficientAuthorizationForOtherMessagesInBatch;
import nx.remote.messages.auth.v01.NoAuthorizationForPut;
import nx.remote.messages.auth.v01.NoMatchingTokenFound;
import nx.remote.messages.v01.ResolveResponseData;
import nx.remote.messages.v01.UnauthorizedRequestResponseData;
import nx.server.auth.internal.AuthorizationPolicyConnection;

import org.junit.Test;

public class AuthorizationPolicyConnectionTest {

	/**
	 * As the assertions read it, received records each batch the local network got and clients
	 * each client the connection created.
	 */
	private final TestGraph graph = new TestGraph();

	private final AuthorizationPolicyConnection connection = NxServerAuth.newAuthorizationPolicyConnection(
			NxServerAuth.createDefaultAuthorizationPolicies("put-secret"), graph.global, graph.local);

	private static Object node(final RemoteResponse response) {
		return ((ResolveResponseData) response).node;
	}

	private static UnauthorizedRequestResponseData refusal(final RemoteResponse response) {
		return (UnauthorizedRequestResponseData) response;
	}

	/**
	 * What the caller hears, and whether the batch's graph client was shut down by then.
	 */
	private List<Object> hear(final RemoteConnection connection, final RemoteMessage... batch) {
		// The client made for this batch will land at this index, which shutDown looks up
		// afterwards.
		final int batchClient = graph.clients.size();
		final List<Object> heard = new ArrayList<>();
		connection.call(Arrays.asList(batch), new ListCallback<RemoteResponse>() {

			@Override
			public void onSuccess(final List<RemoteResponse> responses) {
				// Only the first response's node is kept, so each batch here puts the message of
				// interest first.
				heard.add(node(responses.get(0)));
				heard.add(shutDown());
			}

			@Override
			public void onFailure(final Throwable t) {
				heard.add(t.getMessage());
				heard.add(shutDown());
			}

			private boolean shutDown() {
				// Uses the batch's client for one more authorization; a Throwable result is read
				// as that client having been shut down before the answer arrived.
				return graph.authorizeNode(NxServerAuth.newTokenNodeAuthorizer(), DOCS, "edit", Authorization.READONLY,
						graph.clients.get(batchClient)) instanceof Throwable;
			}
		});
		return heard;
	}

	@Test
	public void forwardsABatchThatPassesInOneCall() {
		final List<RemoteMessage> batch = Arrays.asList(resolve(REPORT, "read"), resolve(DOCS, "edit"));
		final List<RemoteResponse> responses = call(connection, batch.toArray(new RemoteMessage[0]));

		// received holds one entry per forwarded batch, so a list holding one list means the whole
		// batch went in a single call.
		assertEquals(Arrays.asList(batch), graph.received);
		assertEquals("Report", node(responses.get(0)));
		assertEquals("Documents", node(responses.get(1)));
	}

	@Test
	public void runsTheOthersWhenSomeAreRefusedAndNoneCommits() {
		final RemoteMessage refused = resolve(PUB, "edit"), passed = resolve(REPORT, "read");
		final List<RemoteResponse> responses = call(connection, refused, passed);

		// Only the passed message is forwarded, while the refused one gets its refusal at index 0,
		// keeping both answers at their messages' positions.
		assertEquals(Arrays.asList(Arrays.asList(passed)), graph.received);
		final UnauthorizedRequestResponseData refusal = refusal(responses.get(0));
		assertTrue(refusal.cause instanceof NoMatchingTokenFound);
		assertEquals(PUB, refusal.forUri);
		assertEquals("edit", refusal.token);
		// The refusal carries the very message object that was sent.
		assertSame(refused, refusal.message);
		assertEquals("Report", node(responses.get(1)));
	}

	@Test
	public void runsNoneWhenACommitIsInABatchWithRefusals() {
		final List<RemoteResponse> responses = call(connection, resolve(REPORT, "read"), put(REPORT, "edit"));

		// The put is refused by the put block, and the resolve that would pass is refused too for
		// sharing a batch with a refused commit, so nothing reaches the local network.
		assertTrue(graph.received.isEmpty());
		assertTrue(refusal(responses.get(0)).cause instanceof InsufficientAuthorizationForOtherMessagesInBatch);
		assertTrue(refusal(responses.get(1)).cause instanceof NoAuthorizationForPut);
	}

	@Test
	public void filtersTokensWithASecretOfTheBatchOutOfResponses() {
		final Token reader = new Token(REPORT + "/reader", "reader", "read", Authorization.READONLY);
		// Alone, the reader token comes back whole, because no message in the batch presents its
		// secret.
		assertEquals(reader, node(call(connection, resolve(REPORT + "/reader", "edit")).get(0)));
		// Once another message in the batch presents the reader's secret, the same token is
		// answered as null.
		assertNull(node(call(connection, resolve(REPORT + "/reader", "edit"), resolve(PUB, "read")).get(0)));
	}

	@Test
	public void shutsTheBatchClientDownBeforeAnsweringOrFailing() {
		assertEquals(Arrays.asList("Report", true), hear(connection, resolve(REPORT, "read")));

		// A policy that fails at once makes the whole call fail with its message wrapped in a
		// fixed prefix.
		final AuthorizationPolicy failing = (message, client, callback) -> callback.onFailure(new Exception("broken"));
		assertEquals(Arrays.asList("Error while trying to check authorization of messages.\n  Error message: broken", true),
				hear(NxServerAuth.newAuthorizationPolicyConnection(Arrays.asList(failing), graph.global, graph.local),
						resolve(REPORT, "read")));

		// A message of no known kind; its toString appears in brackets in the failure text, which
		// the assertion below relies on.
		final RemoteMessage other = new RemoteMessage() {

			@Override
			public String toString() {
				return "other";
			}
		};
		// The unsupported message fails the whole batch even though the resolve before it would
		// pass.
		assertEquals(Arrays.asList("Error while trying to check authorization of messages.\n  Error message: "
				+ "Unsupported message type: [other]", true), hear(connection, resolve(REPORT, "read"), other));
	}

	@Test
	public void stopStopsTheLocalNetwork() {
		final List<String> heard = new ArrayList<>();
		connection.stop(new ShutdownCallback() {

			@Override
			public void onSuccess() {
				heard.add("stopped");
			}

			@Override
			public void onFailure(final Throwable t) {
				heard.add(t.getMessage());
			}
		});
		// Checked right after stop returns, so the answer must arrive synchronously.
		assertEquals(Arrays.asList("stopped"), heard);
	}

}
