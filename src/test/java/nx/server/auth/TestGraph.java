package nx.server.auth;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import delight.async.callbacks.ListCallback;

import nx.auth.v01.Token;
import nx.auth.v01.Token.Authorization;
import nx.core.Addressable;
import nx.core.Nx;
import nx.core.statements.v01.PutStatement;
import nx.persistence.statements.v01.ManagedPutStatement;
import nx.remote.RemoteConnection;
import nx.remote.messages.AuthorizedRemoteNetworkMessage;
import nx.remote.messages.CommitMessage;
import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteResponse;
import nx.remote.messages.auth.RemoteInvalidAuthorizationCause;
import nx.remote.messages.v01.ResolveMessageData;
import nx.server.GlobalNetworkClient;
import nx.server.auth.example.SecurityExample;

import one.core.domain.OneClient;
import one.core.dsl.CoreDsl;

/**
 * The graph the tests share: docs (token editor: edit, READWRITE) holds report (token reader: read,
 * READONLY) and plain (no token); pub (token viewer: view, READONLY) is a top node of its own.
 */
class TestGraph {

	/* Fields */

	static final String DOCS = "http://h/docs", REPORT = DOCS + "/report", PUB = "http://h/pub";

	final List<OneClient> clients = new ArrayList<>();

	final List<List<RemoteMessage>> received = new ArrayList<>();

	final CoreDsl dsl = new CoreDsl() {

		@Override
		public OneClient createClient() {
			final OneClient client = super.createClient();
			clients.add(client);
			return client;
		}
	};

	final GlobalNetworkClient global = new GlobalNetworkClient(dsl);

	final SecurityExample.LocalNetwork local = new SecurityExample.LocalNetwork(dsl) {

		@Override
		public void call(final List<RemoteMessage> messages, final ListCallback<RemoteResponse> callback) {
			received.add(messages);
			super.call(messages, callback);
		}
	};

	/* Outcomes */

	/**
	 * Holds the URI of the node authorized ("authorized" for none), the cause of a refusal, or the
	 * failure.
	 */
	static class Outcome implements AuthorizationPolicy.AuthCallback {

		Object value = "not answered";

		@Override
		public void onAuthorized(final Addressable node) {
			value = node == null ? "authorized" : node.getURI();
		}

		@Override
		public void onUnauthorized(final RemoteInvalidAuthorizationCause cause) {
			value = cause;
		}

		@Override
		public void onFailure(final Throwable t) {
			value = t;
		}

	}

	Object authorizeNode(final NodeAuthorizer authorizer, final String uri, final String token,
			final Authorization level, final OneClient client) {
		final Outcome outcome = new Outcome();
		authorizer.authorizeNode(Nx.reference(uri), token, level, client, outcome);
		return outcome.value;
	}

	Object authorize(final AuthorizationPolicy policy, final AuthorizedRemoteNetworkMessage message) {
		final Outcome outcome = new Outcome();
		policy.authorize(message, dsl.createClient(), outcome);
		return outcome.value;
	}

	static List<RemoteResponse> call(final RemoteConnection connection, final RemoteMessage... messages) {
		final List<RemoteResponse> answer = new ArrayList<>();
		connection.call(Arrays.asList(messages), new ListCallback<RemoteResponse>() {

			@Override
			public void onSuccess(final List<RemoteResponse> responses) {
				answer.addAll(responses);
			}

			@Override
			public void onFailure(final Throwable t) {
				fail(t.getMessage());
			}
		});
		return answer;
	}

	/* Messages */

	static ResolveMessageData resolve(final String uri, final String token) {
		return new ResolveMessageData(Nx.reference(uri), token);
	}

	static CommitMessage put(final String uri, final String token) {
		return new CommitMessage(Nx.reference(uri), token,
				new CommitMessage.Version(new ManagedPutStatement(new PutStatement())));
	}

	/* Constructors */

	TestGraph() {
		dsl.store(DOCS, "Documents", null);
		dsl.store(DOCS + "/editor", new Token(DOCS + "/editor", "editor", "edit", Authorization.READWRITE), DOCS);
		dsl.store(REPORT, "Report", DOCS);
		dsl.store(REPORT + "/reader", new Token(REPORT + "/reader", "reader", "read", Authorization.READONLY), REPORT);
		dsl.store(DOCS + "/plain", "Plain", DOCS);
		dsl.store(PUB, "Public", null);
		dsl.store(PUB + "/viewer", new Token(PUB + "/viewer", "viewer", "view", Authorization.READONLY), PUB);
	}

}
