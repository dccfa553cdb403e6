/*
 * Wraps another remote connection so that each batch of messages passes through a chain of
 * authorization policies before anything is forwarded. A batch first gets its own client from the
 * global network, which loads the node of every authorized message. Each message then runs through
 * the policies in order and gets a local authorized marker or an unauthorized response. Once all
 * messages have a response, the client is shut down and the batch is split. Authorized messages go
 * to the wrapped connection through a filter built from the batch's tokens, and rejected ones get
 * their stored responses. If a batch holding a commit has any rejection, none of its messages run.
 */
package nx.server.auth.internal;

import de.mxro.service.callbacks.ShutdownCallback;

import delight.async.callbacks.ListCallback;
import delight.async.callbacks.ValueCallback;
import delight.async.flow.CallbackLatch;
import delight.async.flow.CallbackMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import nx.core.Addressable;
import nx.core.nodes.v01.Reference;
import nx.core.utils.NodeFilter;
import nx.remote.RemoteConnection;
import nx.remote.StoppableRemoteConnection;
import nx.remote.messages.AuthorizedRemoteNetworkMessage;
import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteResponse;
import nx.remote.messages.auth.LocalAuthorizedMessage;
import nx.remote.messages.auth.RemoteInvalidAuthorizationCause;
import nx.remote.messages.auth.v01.InsufficientAuthorizationForOtherMessagesInBatch;
import nx.remote.messages.v01.UnauthorizedRequestResponseData;
import nx.remote.utils.FilterRemoteConnectionCallbacks;
import nx.remote.utils.NxRemoteUtils;
import nx.server.GlobalNetworkClient;
import nx.server.auth.AuthorizationPolicy;
import nx.server.utils.NxServerUtils;

import one.core.domain.OneClient;
import one.core.dsl.callbacks.When;
import one.core.dsl.callbacks.WhenShutdown;
import one.core.dsl.callbacks.results.WithCommittedResult;
import one.core.dsl.callbacks.results.WithLoadResult;

public class AuthorizationPolicyConnection implements StoppableRemoteConnection {

	/* Static */

	private static final boolean ENABLE_LOG = false;

	/* Fields */

	private final StoppableRemoteConnection decoratedConnection;

	/* Internal */

	private final List<AuthorizationPolicy> policies;

	/**
	 * Supplies the DSL from which checkAuthorizations creates one fresh client per batch.
	 */
	private final GlobalNetworkClient globalNetwork;

	/* Functions */

	/* Callers */

	@Override
	public void call(final List<RemoteMessage> messages,
			final ListCallback<RemoteResponse> callback) {

		// Authorization runs to completion for the whole batch before any message reaches the
		// wrapped connection.
		this.checkAuthorizations(messages, new ListCallback<RemoteResponse>() {

			@Override
			public void onSuccess(final List<RemoteResponse> responses) {
				// Responses are matched to messages by index further on, so the two lists must be
				// the same length.
				assert messages.size() == responses.size();

				executeAuthorizedRequests(responses, messages, callback);
			}

			@Override
			public void onFailure(final Throwable t) {
				// The original error stays attached as the cause, and its message is repeated in
				// the text.
				callback.onFailure(new Exception("Error while trying to check authorization of messages.\n  "
						+ "Error message: " + t.getMessage(), t));
				return;
			}
		});

	}

	/**
	 * Walks the policy list recursively from offset. Each policy that authorizes moves on to
	 * offset + 1, and passing the end yields a LocalAuthorizedMessage, so an empty list authorizes
	 * everything. The first rejection stops the walk: with three policies where the second
	 * rejects, the third is never asked. A rejection is reported through onSuccess, not onFailure,
	 * so it becomes a per-message response.
	 */
	private void checkPolicies(final AuthorizedRemoteNetworkMessage authMessage,
			final int offset, final List<AuthorizationPolicy> _policies,
			final OneClient oneClient,
			final ValueCallback<RemoteResponse> localCallback) {
		if (offset >= _policies.size()) {
			localCallback.onSuccess(new LocalAuthorizedMessage());
			return;
		}

		final AuthorizationPolicy policy = _policies.get(offset);

		policy.authorize(authMessage, oneClient, new AuthorizationPolicy.AuthCallback() {

			@Override
			public void onAuthorized(final Addressable nodeForWhichAuthorizationWasValid) {
				checkPolicies(authMessage, offset + 1, _policies, oneClient,
						localCallback);

			}

			@Override
			public void onUnauthorized(final RemoteInvalidAuthorizationCause cause) {
				// The rejected message, its node URI and its token go into the response, which
				// later lets the rejection be returned in place of running the message.
				final UnauthorizedRequestResponseData resp = new UnauthorizedRequestResponseData();

				resp.cause = cause;
				resp.forUri = authMessage.getNode().getURI();
				resp.token = authMessage.getToken();
				resp.message = authMessage;

				localCallback.onSuccess(resp);
			}

			@Override
			public void onFailure(final Throwable t) {
				localCallback.onFailure(t);
			}
		});

		// Commits whatever the policy queued on the shared client. Success and failure are both
		// ignored, so only the policy's callback decides the outcome.
		oneClient.one().commit(oneClient).and(new When.Committed() {

			@Override
			public void thenDo(final WithCommittedResult client) {
				// nothing

			}

			@Override
			public void onFailure(Throwable t) {
				// nothing

			}
		});
	}

	private final void verifyMessage(final RemoteMessage message,
			final OneClient oneClient,
			final ValueCallback<RemoteResponse> callbackForMessage) {
		if (message instanceof AuthorizedRemoteNetworkMessage) {
			final AuthorizedRemoteNetworkMessage authMessage = (AuthorizedRemoteNetworkMessage) message;

			// Each message walks its own copy of the policy list, starting at the first policy.
			checkPolicies(authMessage, 0, new LinkedList<>(policies), oneClient, callbackForMessage);
		} else {
			// Fails the whole batch, which shuts the client down before answering.
			callbackForMessage.onFailure(new RuntimeException("Unsupported message type: ["
					+ message + "]"));
		}
	}

	/**
	 * Each message gets its own callback from the map. The map hands all responses to its list
	 * callback once every message has reported. executeAuthorizedRequests pairs them by index, so
	 * it relies on that list following message order.
	 */
	private void verifyMessages(final List<RemoteMessage> messages,
			final OneClient oneClient,
			final CallbackMap<RemoteMessage, RemoteResponse> callbackFactory) {
		for (final RemoteMessage message : messages) {

			final ValueCallback<RemoteResponse> callbackForMessage = callbackFactory.createCallback(message);

			verifyMessage(message, oneClient, callbackForMessage);
		}
	}

	private void checkAuthorizations(final List<RemoteMessage> messages,
			final ListCallback<RemoteResponse> callback) {

		// A client per batch keeps loaded nodes apart between batches. It is shut down on both the
		// success and failure paths below.
		final OneClient oneClient = globalNetwork.getDsl().createClient();

		final CallbackMap<RemoteMessage, RemoteResponse> callbackFactory = new CallbackMap<RemoteMessage, RemoteResponse>(
				messages, new ListCallback<RemoteResponse>() {

					@Override
					public void onSuccess(final List<RemoteResponse> responses) {

						// Shutdown finishes before the caller gets the responses. A failed
						// shutdown turns the whole batch into a failure.
						oneClient.one().shutdown(oneClient)
								.and(new WhenShutdown() {

									@Override
									public void thenDo() {

										callback.onSuccess(responses);
									}

									@Override
									public void onFailure(final Throwable t) {
										callback.onFailure(t);
									}
								});
					}

					@Override
					public void onFailure(final Throwable t) {

						oneClient.one().shutdown(oneClient)
								.and(new WhenShutdown() {

									@Override
									public void thenDo() {

										callback.onFailure(t);
									}

									@Override
									public void onFailure(final Throwable t) {
										callback.onFailure(t);
									}
								});
					}
				});

		// Counts one registration per message. Only after every node load has answered does policy
		// verification start, on the same client.
		final CallbackLatch latch = new CallbackLatch(messages.size()) {

			@Override
			public void onFailed(final Throwable t) {
				callback.onFailure(t);
			}

			@Override
			public void onCompleted() {

				verifyMessages(messages, oneClient, callbackFactory);
			}

		};

		for (final RemoteMessage message : messages) {
			if (message instanceof AuthorizedRemoteNetworkMessage) {
				final AuthorizedRemoteNetworkMessage authMessage = (AuthorizedRemoteNetworkMessage) message;
				final Reference<?> messageNode = authMessage.getNode();

				oneClient.one()
						.load(oneClient.one().reference(messageNode.getURI()))
						.in(oneClient).and(new When.Loaded<Object>() {

							@Override
							public void thenDo(
									final WithLoadResult<Object> lr) {
								latch.registerSuccess();

							}

							@Override
							public void onFailure(final Throwable t) {
								// A failed load still counts as success, so one node that cannot
								// be loaded does not fail the whole batch.
								latch.registerSuccess();
							}

						});
			} else {
				// Messages without a node count at once. verifyMessage fails them later.
				latch.registerSuccess();
			}
		}

		// Commits the client after the loads are queued. The result is ignored, and progress comes
		// only from the load callbacks on the latch.
		oneClient.one().commit(oneClient).and(new When.Committed() {

			@Override
			public void thenDo(final WithCommittedResult client) {
				// nothing

			}

			@Override
			public void onFailure(Throwable t) {
				// nothing

			}
		});

	}

	/**
	 * Splits the batch by the auth-check response at each index and decides which messages reach
	 * the wrapped connection.
	 */
	private final void executeAuthorizedRequests(
			final List<RemoteResponse> responsesFromAuthCheck,
			final List<RemoteMessage> messages,
			final ListCallback<RemoteResponse> callback) {

		// Split messages into authorized and unauthorized ones

		final Set<String> knownSecrets = collectAllSecretsFromMessages(messages);

		final NodeFilter removeSecretsFilter = new SecretFilter(knownSecrets);

		final List<NxServerUtils.CallEntry> unauthorizedMessages = new LinkedList<>();
		final List<RemoteResponse> unauthorizedResponses = new LinkedList<>();

		// Counts commits across the whole batch, rejected messages included.
		int commitMessageCount = 0;

		final List<NxServerUtils.CallEntry> authorizedMessages = new ArrayList<>(
				messages.size());
		for (int i = 0; i < messages.size(); i++) {
			final RemoteResponse response = responsesFromAuthCheck.get(i);
			final RemoteMessage message = messages.get(i);

			if (NxRemoteUtils.isCommitMessage(message)) {
				commitMessageCount++;
			}

			if (NxRemoteUtils.isUnauthorized(response)) {
				unauthorizedMessages.add(new NxServerUtils.CallEntry(i, message));
				unauthorizedResponses.add(response);
			} else {
				// CallEntry keeps each message's batch index i next to the message.
				authorizedMessages.add(new NxServerUtils.CallEntry(i, message));
			}
		}

		assert unauthorizedMessages.size() + authorizedMessages.size() == messages
				.size();

		final RemoteConnection protectedConnection = new FilterRemoteConnectionCallbacks(
				decoratedConnection, removeSecretsFilter);

		if (unauthorizedMessages.size() == 0) {
			// With no rejections the original list is forwarded unchanged through the filtering
			// wrapper.
			protectedConnection.call(messages, callback);
			return;
		} else {
			// Ignores its input and replays the stored rejection responses, in the order the
			// rejected messages were collected.
			final RemoteConnection authFailConnection = new RemoteConnection() {

				@Override
				public void call(
						final List<RemoteMessage> ignoredMessages,
						final ListCallback<RemoteResponse> callback) {
					callback.onSuccess(unauthorizedResponses);

				}
			};

			if (commitMessageCount == 0) {
				// Without commits, authorized messages still run and rejected ones get their own
				// causes.
				NxServerUtils.callAndJoin(authorizedMessages, protectedConnection,
						unauthorizedMessages, authFailConnection, callback);
			} else {
				// with commits in the batch, no message of the batch may be executed
				final RemoteConnection indirectAuthFailConnection = new RemoteConnection() {

					@Override
					public void call(
							final List<RemoteMessage> messages,
							final ListCallback<RemoteResponse> callback) {
						// Authorized messages are answered as unauthorized too. For example, a
						// batch of put A (authorized), put B (rejected) and a commit sends nothing
						// on: A and the commit get this cause, and B gets its own.
						final List<RemoteResponse> responses = new ArrayList<>(
								messages.size());

						for (final RemoteMessage remoteMessage : messages) {
							// The cast holds because any other message type fails the batch in
							// verifyMessage before this point.
							final AuthorizedRemoteNetworkMessage message = (AuthorizedRemoteNetworkMessage) remoteMessage;

							final UnauthorizedRequestResponseData resp = new UnauthorizedRequestResponseData();
							resp.cause = new InsufficientAuthorizationForOtherMessagesInBatch();
							resp.forUri = message.getNode().getURI();
							resp.token = message.getToken();
							resp.message = remoteMessage;

							responses.add(resp);
						}

						callback.onSuccess(responses);

					}
				};

				NxServerUtils.callAndJoin(authorizedMessages, indirectAuthFailConnection,
						unauthorizedMessages, authFailConnection, callback);
			}
		}

	}

	/**
	 * Gathers the token of every authorized message into a set, so repeated tokens appear once in
	 * the filter.
	 */
	private final Set<String> collectAllSecretsFromMessages(
			final List<RemoteMessage> messages) {
		// collect all secrets

		final Set<String> knownSecrets = new HashSet<>();
		for (final RemoteMessage message : messages) {
			if (message instanceof AuthorizedRemoteNetworkMessage) {
				final AuthorizedRemoteNetworkMessage am = (AuthorizedRemoteNetworkMessage) message;
				knownSecrets.add(am.getToken());
			}
		}

		return knownSecrets;
	}

	/* Constructors */

	public AuthorizationPolicyConnection(
			final StoppableRemoteConnection connection,
			final List<AuthorizationPolicy> policies,
			final GlobalNetworkClient globalNetwork) {
		super();

		assert connection != null;
		assert policies != null;
		// These checks apply only when assertions are enabled. They require a wrapped connection
		// and at least one policy.
		assert policies.size() > 0;

		this.decoratedConnection = connection;
		this.policies = policies;
		this.globalNetwork = globalNetwork;

	}

	/* Life-cycle */

	@Override
	public void stop(final ShutdownCallback callback) {
		// Stopping only passes on to the wrapped connection, since batch clients are already shut
		// down when their batch finishes.
		decoratedConnection.stop(callback);
	}

}
