/*
 * Builds a small in-memory graph of two content nodes, each with a token stored below it, and
 * sends batches of messages through authorization policy connections, printing what comes back.
 * LocalNetwork plays the network behind the policies: it receives only what the policies let
 * through and answers each message by reading its node. send labels each response, and describe
 * turns it into text. All calls answer through callbacks, so the printed lines follow the order in
 * which each connection answers.
 */
package nx.server.auth.example;

import de.mxro.service.callbacks.ShutdownCallback;

import delight.async.callbacks.ListCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nx.auth.v01.Token;
import nx.auth.v01.Token.Authorization;
import nx.core.Nx;
import nx.core.statements.v01.PutStatement;
import nx.persistence.statements.v01.ManagedPutStatement;
import nx.remote.RemoteConnection;
import nx.remote.StoppableRemoteConnection;
import nx.remote.messages.AuthorizedRemoteNetworkMessage;
import nx.remote.messages.CommitMessage;
import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteResponse;
import nx.remote.messages.auth.RemoteInvalidAuthorizationCause;
import nx.remote.messages.auth.v01.NoMatchingTokenFound;
import nx.remote.messages.v01.ResolveMessageData;
import nx.remote.messages.v01.ResolveResponseData;
import nx.remote.messages.v01.UnauthorizedRequestResponseData;
import nx.server.GlobalNetworkClient;
import nx.server.auth.NxServerAuth;
import nx.server.auth.internal.AuthorizationPolicyConnection;

import one.core.domain.OneClient;
import one.core.dsl.CoreDsl;

/**
 * Plays the host's part: an in-memory graph with a few nodes and tokens, a local network that
 * answers messages, and a few batches sent through the authorization policy connection.
 */
public class SecurityExample {

	/* Local network */

	/**
	 * Answers each message with the value stored at the message's node.
	 */
	public static class LocalNetwork implements StoppableRemoteConnection {

		/**
		 * Shared with the GlobalNetworkClient built in main, so the policies and this network read
		 * the same stored nodes.
		 */
		private final CoreDsl dsl;

		@Override
		public void call(final List<RemoteMessage> messages, final ListCallback<RemoteResponse> callback) {
			// One fresh client per batch; every message of the batch is looked up through it.
			final OneClient client = dsl.createClient();
			final List<RemoteResponse> responses = new ArrayList<>(messages.size());
			for (final RemoteMessage message : messages) {
				final ResolveResponseData response = new ResolveResponseData();
				// Every message must be an AuthorizedRemoteNetworkMessage, or the cast throws
				// ClassCastException; a CommitMessage is answered by reading its node, not by
				// applying the commit.
				response.node = dsl.dereference(((AuthorizedRemoteNetworkMessage) message).getNode()).in(client);
				// Responses are added in message order, as RemoteConnection requires.
				responses.add(response);
			}
			callback.onSuccess(responses);
		}

		@Override
		public void stop(final ShutdownCallback callback) {
			// Holds nothing to release, so stopping answers at once.
			callback.onSuccess();
		}

		public LocalNetwork(final CoreDsl dsl) {
			this.dsl = dsl;
		}

	}

	/* Main */

	public static void main(final String[] args) {
		final String docs = "http://example.com/docs";
		final String report = docs + "/report";
		final CoreDsl dsl = new CoreDsl();
		dsl.store(docs, "Documents", null);
		// Each token sits at a URI below the node it belongs to: the READWRITE editor below docs,
		// the READONLY reader below report.
		dsl.store(docs + "/editor", new Token(docs + "/editor", "editor", "edit-secret", Authorization.READWRITE), docs);
		dsl.store(report, "Quarterly report", docs);
		dsl.store(report + "/reader", new Token(report + "/reader", "reader", "read-secret", Authorization.READONLY),
				report);

		final GlobalNetworkClient globalNetwork = new GlobalNetworkClient(dsl);
		final LocalNetwork localNetwork = new LocalNetwork(dsl);
		// The put secret given to the default policies is never presented by any message below.
		final AuthorizationPolicyConnection connection = NxServerAuth.newAuthorizationPolicyConnection(
				NxServerAuth.createDefaultAuthorizationPolicies("put-secret"), globalNetwork, localNetwork);

		// The first resolve presents the reader's secret for report; the second presents a secret
		// that no stored token holds.
		send(connection, "resolves", new ResolveMessageData(Nx.reference(report), "read-secret"),
				new ResolveMessageData(Nx.reference(report), "wrong-secret"));
		// A commit whose statement is a ManagedPutStatement, presented with the editor's secret
		// rather than the put secret, batched with a resolve; the tests show that a refused commit
		// keeps every message of its batch from running.
		send(connection, "put",
				new CommitMessage(Nx.reference(report), "edit-secret",
						new CommitMessage.Version(new ManagedPutStatement(new PutStatement()))),
				new ResolveMessageData(Nx.reference(report), "read-secret"));
		// Same global and local networks, but the admin policy list, which the tests show accepts
		// only the master secret.
		final AuthorizationPolicyConnection admin = NxServerAuth.newAuthorizationPolicyConnection(
				NxServerAuth.createAdminAuthorizationPolicies("master-secret"), globalNetwork, localNetwork);
		// Both messages address docs; only the first presents the master secret.
		send(admin, "admin", new ResolveMessageData(Nx.reference(docs), "master-secret"),
				new ResolveMessageData(Nx.reference(docs), "edit-secret"));

		// The tests show stop reaching the local network, whose stop answers at once.
		connection.stop(new ShutdownCallback() {

			@Override
			public void onSuccess() {
				System.out.println("stopped");
			}

			@Override
			public void onFailure(final Throwable t) {
				System.out.println("stop failed: " + t.getMessage());
			}
		});
	}

	private static void send(final RemoteConnection connection, final String batch, final RemoteMessage... messages) {
		// The varargs array becomes the batch in the order given, so the i-th response belongs to
		// the i-th message.
		connection.call(Arrays.asList(messages), new ListCallback<RemoteResponse>() {

			@Override
			public void onSuccess(final List<RemoteResponse> responses) {
				// One line per response with its batch label; a failure prints a single line for
				// the whole batch instead.
				for (final RemoteResponse response : responses) {
					System.out.println(batch + ": " + describe(response));
				}
			}

			@Override
			public void onFailure(final Throwable t) {
				System.out.println(batch + ": failed: " + t.getMessage());
			}
		});
	}

	private static String describe(final RemoteResponse response) {
		// A refusal prints its cause's class, plus the accepted token names when the cause is
		// NoMatchingTokenFound; a refusal with no cause set would throw NullPointerException here.
		if (response instanceof UnauthorizedRequestResponseData) {
			final RemoteInvalidAuthorizationCause cause = ((UnauthorizedRequestResponseData) response).cause;
			return "UnauthorizedRequestResponseData cause " + cause.getClass().getSimpleName()
					+ (cause instanceof NoMatchingTokenFound
							? " " + ((NoMatchingTokenFound) cause).identificationOfAcceptedAuthorizations
							: "");
		}
		// Every other response is taken to be a ResolveResponseData; any other type throws
		// ClassCastException.
		return response.getClass().getSimpleName() + " node " + ((ResolveResponseData) response).node;
	}

}
