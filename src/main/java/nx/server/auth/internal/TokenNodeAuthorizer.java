/*
 * Decides whether a token grants a requested authorization level on a node. It loads the node,
 * collects the Token objects stored among its children, and matches the given token against them.
 * When the node has no tokens, or the match fails, it walks up to the direct parent in the realm
 * and repeats the check there. Instance calls consult and fill an AuthorizationCache, while the
 * static helpers chain purely through callbacks. An undefined node counts as authorized only for
 * the node first asked about, never for a parent.
 */
package nx.server.auth.internal;

import static nx.server.utils.NxServerInternalUtils.matchesToken;

import java.util.ArrayList;
import java.util.List;

import delight.async.flow.CallbackLatch;

import mx.gwtutils.MxroGWTUtils;

import nx.auth.v01.Token;
import nx.auth.v01.Token.Authorization;
import nx.core.Addressable;
import nx.core.Nx;
import nx.remote.messages.auth.RemoteInvalidAuthorizationCause;
import nx.remote.messages.auth.v01.NoMatchingTokenFound;
import nx.remote.messages.auth.v01.TokenHasInsufficientAuthorization;
import nx.remote.utils.NxRemoteUtils.MatchCallback;
import nx.server.auth.AuthorizationPolicy.AuthCallback;
import nx.server.auth.NodeAuthorizer;

import one.core.domain.OneClient;
import one.core.dsl.CoreDsl;
import one.core.dsl.callbacks.When;
import one.core.dsl.callbacks.results.WithCommittedResult;
import one.core.dsl.callbacks.results.WithLoadResult;
import one.core.dsl.callbacks.results.WithUnauthorizedContext;
import one.core.dsl.callbacks.results.WithUndefinedContext;
import one.core.nodes.OneTypedReference;

final public class TokenNodeAuthorizer implements NodeAuthorizer {

	private static final boolean ENABLE_LOG = false;

	/**
	 * Shared by every authorizeNode call on this instance, so a cached grant skips loading the
	 * node.
	 */
	AuthorizationCache cache = new AuthorizationCache();

	@Override
	final public void authorizeNode( final Addressable node, final String token, final Authorization lvl,
			final OneClient oneC, final AuthCallback callback )
	{
		// On true the method returns without touching callback, so answering the caller is left to
		// this cache call.
		final boolean isAuthorized = cache.triggerCallbackBasedOnCacheIfPossible( node, token, lvl, callback );
		if ( isAuthorized )
			return;

		performAuthorization( node, token, lvl, oneC, new AuthCallback() {

			@Override
			public void onUnauthorized( final RemoteInvalidAuthorizationCause cause ) {
				callback.onUnauthorized( cause );
			}

			@Override
			public void onFailure( final Throwable t ) {
				callback.onFailure( t );
			}

			@Override
			public void onAuthorized( final Addressable nodeForWhichAuthorizationWasValid ) {
				// Caches the node the grant was actually valid for (possibly a parent), falling
				// back to the requested node when none is given. The caller still receives the
				// original argument unchanged.
				if ( nodeForWhichAuthorizationWasValid != null )
					TokenNodeAuthorizer.this.cache.cacheSuccessfulAuthorization( nodeForWhichAuthorizationWasValid,
							token, lvl );
				else
					TokenNodeAuthorizer.this.cache.cacheSuccessfulAuthorization( node, token, lvl );
				callback.onAuthorized( nodeForWhichAuthorizationWasValid );
			}

		}, true );
	}

	/**
	 * authorizeNode passes true for acceptUndefinedAsAuthorized and parent checks pass false. A
	 * missing parent therefore yields NoMatchingTokenFound with an empty list instead of a grant.
	 */
	public static void performAuthorization( final Addressable node, final String token, final Authorization lvl,
			final OneClient oneC, final AuthCallback callback, final boolean acceptUndefinedAsAuthorized ) {
		final CoreDsl one = oneC.one();
		one.load( node ).in( oneC ).and( new When.Loaded() {

			@Override
			public void thenDo( final WithLoadResult<Object> lr ) {
				final OneClient oneClient = lr.client();
				// Uses the client from the load result and wraps the node with Nx.reference before
				// the token check.
				checkTokens( token, lvl, oneClient, callback, Nx.reference( node ) );
			}

			@Override
			public void onUndefined( final WithUndefinedContext context ) {
				if ( acceptUndefinedAsAuthorized )
					callback.onAuthorized( node );
				else
					callback.onUnauthorized( new NoMatchingTokenFound( new ArrayList<String>( 0 ) ) );
			}

			@Override
			public void onUnauthorized( final WithUnauthorizedContext context ) {
				// An unauthorized load of the node itself is reported as a failure, not as a
				// denial.
				callback.onFailure( new Exception( "No Invalid authorization should be reported. " ) );
			}

			@Override
			public void onFailure( final Throwable t ) {
				callback.onFailure( new Exception( "Node could not be retrieved for authorization [" + node
						+ "]. Exception: [" + t.getMessage() + "]", t ) );

			}

		} );
		// The commit is issued right after the load is registered, and both of its handlers are
		// empty, so its outcome never reaches callback.
		one.commit( oneC ).and( new When.Committed() {

			@Override
			public void thenDo( final WithCommittedResult client ) {

			}

			@Override
			public void onFailure( final Throwable t ) {

			}
		} );

	}

	/**
	 * With no tokens, a node without realm parents is authorized and one with parents defers
	 * entirely to its parent. With tokens, a match authorizes, and a mismatch is denied unless a
	 * realm parent exists, which gets a second chance.
	 */
	final public static void checkTokens( final String token, final Authorization lvl, final OneClient oneClient,
			final AuthCallback callback, final Addressable node ) {
		getRequiredTokens( node, oneClient, new WhenRequiredTokensRetrieved() {

			@Override
			public void thenDo( final List<Token> required ) {
				if ( required.size() == 0 )
					if ( !hasParentsInRealm( node ) )
						callback.onAuthorized( node );
					else
						checkIfParentAuthorized( node, token, lvl, oneClient, callback );
				else {
					// Identifications of every required token, reported in NoMatchingTokenFound so
					// the caller learns which tokens would have been accepted.
					final ArrayList<String> accepted = new ArrayList<String>( required.size() );
					for ( final Token t : required )
						accepted.add( t.getIdentification() );

					matchesToken( token, required, lvl, new MatchCallback() {

						@Override
						public void onMatchingTokenFound() {
							callback.onAuthorized( node );
						}

						@Override
						public void onNoMatchingTokenFound() {
							failedAuthorization( new NoMatchingTokenFound( accepted ) );
						}

						@Override
						public void onTokenWithWrongAuthorizationFound( final Authorization foundAuthorization ) {
							final RemoteInvalidAuthorizationCause cause = new TokenHasInsufficientAuthorization( lvl,
									foundAuthorization );
							failedAuthorization( cause );
						}

						// Without realm parents the node's own cause is final; otherwise the
						// parent's outcome replaces it.
						private void failedAuthorization( final RemoteInvalidAuthorizationCause cause ) {
							if ( !hasParentsInRealm( node ) )
								callback.onUnauthorized( cause );
							else
								checkIfParentAuthorized( node, token, lvl, oneClient, new AuthCallback() {

									@Override
									public void onAuthorized( final Addressable nodeForWhichAuthorizationWasValid ) {
										callback.onAuthorized( nodeForWhichAuthorizationWasValid );
									}

									@Override
									public void onUnauthorized( final RemoteInvalidAuthorizationCause cause ) {
										// Accepted identifications are merged along the chain. For
										// example, if the node accepts [a] and the parent reports
										// NoMatchingTokenFound([b]), the caller gets
										// NoMatchingTokenFound([a, b]). A
										// TokenHasInsufficientAuthorization from this node is
										// dropped in favour of the parent's cause.
										if ( cause instanceof NoMatchingTokenFound ) {
											accepted.addAll( ( ( NoMatchingTokenFound ) cause ).identificationOfAcceptedAuthorizations );
											callback.onUnauthorized( new NoMatchingTokenFound( accepted ) );
										} else
											callback.onUnauthorized( cause );
									}

									@Override
									public void onFailure( final Throwable t ) {
										callback.onFailure( t );
									}
								} );
						}
					} );

				}
			}

			@Override
			public void onFailure( final Throwable t ) {
				callback.onFailure( t );
			}

		} );

	}

	final public static void checkIfParentAuthorized( final Addressable node, final String token,
			final Authorization lvl, final OneClient oneClient, final AuthCallback callback ) {
		// The assert only runs with assertions enabled. The size check below repeats the condition
		// at runtime and authorizes when there are no parents.
		assert hasParentsInRealm( node );
		final List<String> parentsInRealm = MxroGWTUtils.getParentsInRealm( node.getURI() );
		if ( parentsInRealm.size() == 0 )
			callback.onAuthorized( node );
		else
			checkIfParentAuthorized( node, token, lvl, oneClient, callback, parentsInRealm );

	}

	final public static void checkIfParentAuthorized( final Addressable node, final String token,
			final Authorization lvl, final OneClient oneClient, final AuthCallback callback, final List<String> parentsInRealm ) {
		// Only the last list entry is checked here. Further ancestors are reached because
		// performAuthorization leads back into checkTokens for that parent.
		final String directParent = parentsInRealm.get( parentsInRealm.size() - 1 );
		performAuthorization( Nx.reference( directParent ), token, lvl, oneClient, new AuthCallback() {

			@Override
			public void onUnauthorized( final RemoteInvalidAuthorizationCause cause ) {
				callback.onUnauthorized( cause );
			}

			@Override
			public void onFailure( final Throwable t ) {
				callback.onFailure( t );
			}

			@Override
			public void onAuthorized( final Addressable nodeForWhichAuthorizationWasValid ) {
				callback.onAuthorized( nodeForWhichAuthorizationWasValid );
			}

		}, false );
	}

	/**
	 * True exactly when MxroGWTUtils.getParentsInRealm returns a non-empty list for the node's
	 * URI.
	 */
	final public static boolean hasParentsInRealm( final Addressable node ) {
		final List<String> parentsInRealm = MxroGWTUtils.getParentsInRealm( node.getURI() );
		if ( parentsInRealm.size() > 0 )
			return true;
		else
			return false;
	}

	/**
	 * Loads the node, then loads each child whose URI lies under the node's URI, and hands every
	 * child that dereferences to a Token to callback.thenDo once all of them are accounted for.
	 */
	final public static void getRequiredTokens( final Addressable node, final OneClient oneClient,
			final WhenRequiredTokensRetrieved callback ) {

		final CoreDsl one = oneClient.one();
		one.load( one.reference( node.getURI() ) ).in( oneClient ).and( new When.Loaded() {

			@Override
			public void thenDo( final WithLoadResult<Object> lr ) {
				final OneTypedReference<Object> loadedNode = lr.loadedNode();
				final OneClient oneClient = lr.client();
				final List<Token> required = new ArrayList<Token>( 5 );

				final List<String> children = one.selectFrom( loadedNode ).allChildrenFast().in( oneClient );
				// Sized to the child count. Every child, loaded or skipped, must register a
				// success or a failure for onCompleted to deliver the list.
				final CallbackLatch latch = new CallbackLatch( children.size() ) {

					@Override
					public void onFailed( final Throwable t ) {
						callback.onFailure( t );
					}

					@Override
					public void onCompleted() {
						callback.thenDo( required );
					}
				};
				// Children outside the node's URI prefix are counted as done without loading, so
				// only tokens stored beneath the node are required.
				for ( final String child : children )
					if ( !child.startsWith( node.getURI() ) )
						latch.registerSuccess();
					else
						one.load( one.reference( child ) ).in( oneClient ).and( new When.Loaded() {

							@Override
							public void thenDo( final WithLoadResult<Object> lr ) {
								final OneTypedReference<Object> loadedNode = lr.loadedNode();
								final OneClient oneClient = lr.client();
								assert loadedNode.getId().equals( child );

								// Non-Token children are ignored but still count toward the latch.
								final Object resolvedChild = one.dereference( one.newNode( child ).asReference() ).in( oneClient );
								if ( resolvedChild instanceof Token )
									required.add( ( Token ) resolvedChild );
								// Entries are appended from load callbacks, so the list order
								// follows completion order, not child order.
								latch.registerSuccess();
							}

							@Override
							public void onFailure( final Throwable t ) {
								latch.registerFail( t );
							}
						} );
			}

			@Override
			public void onUndefined( final WithUndefinedContext context ) {
				// An undefined node yields an empty list, which checkTokens handles as "no tokens
				// required".
				callback.thenDo( new ArrayList<Token>( 0 ) );

			}

			@Override
			public void onFailure( final Throwable t ) {
				callback.onFailure( t );

			}

		} );
	}

	/**
	 * Result channel for getRequiredTokens: either the collected tokens or the first failure
	 * reported by the loads.
	 */
	static interface WhenRequiredTokensRetrieved {

		public void thenDo( List<Token> required );

		public void onFailure( Throwable t );

	}

}
