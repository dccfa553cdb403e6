/*
 * Authorizes commits whose do-statement appends or inserts a node under another node, and approves
 * every other message with a null node. Both statement kinds pass their which-node and to-node
 * through checkNodeToBeAppended, which casts them to Addressable. checkAddressableNodeToBeAppended
 * then decides. A child URI that begins with the parent URI, or a reference node, passes at once.
 * Otherwise the node's URI is loaded through the client's DSL: an existing node must equal the one
 * being appended, and an absent one is allowed only if it has parents in the realm that the
 * message's token authorizes for read-write. Each branch hands its outcome to the caller's
 * callback, possibly asynchronously.
 */
package nx.server.auth.internal.policies;

import nx.auth.v01.Token;
import nx.core.Addressable;
import nx.core.NxExt;
import nx.core.statements.v01.AppendStatement;
import nx.core.statements.v01.InsertStatement;
import nx.persistence.ModifyingStatement;
import nx.persistence.statements.v01.ManagedAppendStatement;
import nx.persistence.statements.v01.ManagedInsertStatement;
import nx.remote.messages.AuthorizedRemoteNetworkMessage;
import nx.remote.messages.auth.RemoteInvalidAuthorizationCause;
import nx.remote.messages.auth.v01.NoAuthorizationForImplicitPut;
import nx.remote.messages.auth.v01.NodeToBeAppendedConflictedWithExistingNode;
import nx.remote.utils.NxRemoteUtils;
import nx.server.auth.AuthorizationPolicy;
import nx.server.auth.internal.TokenNodeAuthorizer;

import one.core.domain.OneClient;
import one.core.dsl.CoreDsl;
import one.core.dsl.callbacks.When;
import one.core.dsl.callbacks.results.WithLoadResult;
import one.core.dsl.callbacks.results.WithUnauthorizedContext;
import one.core.dsl.callbacks.results.WithUndefinedContext;
import one.core.nodes.OneTypedReference;

//----------------------------------------------------------------------
public class AppendRealmProtectionPolicy implements AuthorizationPolicy
{
    //------------------------------------------------------------------
    @Override
    public final void authorize(
            AuthorizedRemoteNetworkMessage message,
            OneClient client,
            AuthCallback callback)
    {
        // Only commit messages carry a modifying statement to inspect; every other message falls
        // through to the unconditional approval at the end.
        if(NxRemoteUtils.isCommitMessage(message))
        {
            // The do-statement is the change the commit applies. Only its managed append and
            // insert wrappers are checked here, so a put or any other statement kind reaches the
            // final approval.
            ModifyingStatement s = NxRemoteUtils.asCommitMessage(message).getVersion().getDoStatement();
            if(s instanceof ManagedAppendStatement)
            {
                // The managed wrapper holds the plain statement. The cast assumes a
                // ManagedAppendStatement wraps an AppendStatement and throws ClassCastException
                // otherwise.
                AppendStatement append = (AppendStatement)(((ManagedAppendStatement)s).getStatement());
                Object whichNode = append.getWhichNode();
                Object toNode    = append.getToNode();

                // The anonymous callback passes each outcome on unchanged to the caller's
                // callback.
                checkNodeToBeAppended(message, whichNode, toNode, client, new AuthCallback()
                {
                    //----------------------------------------------------------
                    @Override
                    public void onAuthorized(Addressable nodeForWhichAuthorizationWasValid)
                    {
                        callback.onAuthorized(nodeForWhichAuthorizationWasValid);
                    }

                    @Override
                    public void onUnauthorized(RemoteInvalidAuthorizationCause cause)
                    {
                        callback.onUnauthorized(cause);
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        callback.onFailure(t);
                    }
                });
                // Returning here keeps the message from also reaching the blanket approval below,
                // which would report a second, unconditional result.
                return;
            }
            else if(s instanceof ManagedInsertStatement)
            {
                // This mirrors the append branch: an insert supplies the same which-node/to-node
                // pair and goes through the same check.
                InsertStatement insert = (InsertStatement)(((ManagedInsertStatement) s).getStatement());
                Object whichNode = insert.getWhichNode();
                Object toNode    = insert.getToNode();

                checkNodeToBeAppended(message, whichNode, toNode, client, new AuthCallback()
                {
                    //----------------------------------------------------------
                    @Override
                    public void onAuthorized(Addressable nodeForWhichAuthorizationWasValid)
                    {
                        callback.onAuthorized(nodeForWhichAuthorizationWasValid);
                    }

                    @Override
                    public void onUnauthorized(RemoteInvalidAuthorizationCause cause)
                    {
                        callback.onUnauthorized(cause);
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        callback.onFailure(t);
                    }
                });
                // As in the append branch, this skips the blanket approval so that only the
                // check's own result is reported.
                return;
            }
        }
        // A null node signals an approval that is not tied to any particular node; messages this
        // policy does not constrain end here.
        callback.onAuthorized(null);
    }

    //------------------------------------------------------------------
    private final void checkNodeToBeAppended(
            AuthorizedRemoteNetworkMessage message,
            Object nodeToBeAppended,
            Object nodeToBeAppendedTo,
            OneClient client,
            AuthCallback callback)
    {
        // With assertions disabled, a value that is not Addressable fails at the cast below with
        // ClassCastException instead.
        assert nodeToBeAppended instanceof Addressable;
        assert nodeToBeAppendedTo instanceof Addressable;

        checkAddressableNodeToBeAppended(
                message, (Addressable) nodeToBeAppended, (Addressable) nodeToBeAppendedTo,
                client, callback);
    }

    //------------------------------------------------------------------
    private final void checkAddressableNodeToBeAppended(
            AuthorizedRemoteNetworkMessage message,
            Addressable nodeToBeAppended,
            Addressable nodeToBeAppendedTo,
            OneClient client,
            AuthCallback callback)
    {
        // If the URI of the node to be appended begins with the
        // URI of the parent, it automatically has a common root and thus
        // the related verification can be done quickly
        if(nodeToBeAppended.getURI().startsWith(nodeToBeAppendedTo.getURI()))
        {
            // The test is a plain string prefix. For example, appending ".../a/b/c" to ".../a/b"
            // is approved without loading anything, because the child URI starts with the
            // parent's.
            callback.onAuthorized(nodeToBeAppended);
            return;
        }

        // References can be appended without further checks.
        if(NxExt.isReference(nodeToBeAppended))
        {
            callback.onAuthorized(nodeToBeAppended);
            return;
        }

        // Otherwise, we have to check whether the node to be appended is already
        // contained as path or leaf.

        // TODO: How does this behave with for ReferenceNodes?

        CoreDsl dsl = client.one();
        // Loading the node's own URI shows whether something already exists there; the answer
        // arrives through exactly one of the When.Loaded handlers below.
        dsl.load(dsl.reference(nodeToBeAppended.getURI()))
           .in(client)
           .and(new When.Loaded()
           {
               //----------------------------------------------------------
               public void thenDo(WithLoadResult<Object> loadResult)
               {
                   // The loaded reference and the client returned with it are used together,
                   // because dereferencing happens in the client state produced by the load.
                   OneTypedReference<Object> loadedNode = loadResult.loadedNode();
                   OneClient newClient = loadResult.client();

                   Object resolvedNode = dsl.dereference(loadedNode).in(newClient);
                   // An existing node at this URI is accepted only if it equals the node being
                   // appended. Re-appending an identical node passes, while different content
                   // under that URI is refused as a conflict.
                   if(resolvedNode.equals(nodeToBeAppended))
                   {
                       callback.onAuthorized(nodeToBeAppended);
                   }
                   else
                   {
                       callback.onUnauthorized(new NodeToBeAppendedConflictedWithExistingNode());
                   }
               }

               public void onUndefined(WithUndefinedContext context)
               {
                   // CASE 2: no node available at _any_ temporal location identified by this URI yet, check _parent_ URI.
                   Token.Authorization requestedAuthorization = Token.Authorization.READWRITE;

                   // Check if a parent exists in the realm
                   if(!TokenNodeAuthorizer.hasParentsInRealm(nodeToBeAppended)) {
                       // With no parent in the realm there is nothing whose token rights could
                       // cover creating the node implicitly, so the request is refused outright.
                       callback.onUnauthorized(new NoAuthorizationForImplicitPut());
                       return;
                   }

                   // Check if the parents are authorized by the same token
                   TokenNodeAuthorizer.checkIfParentAuthorized(
                           nodeToBeAppended,
                           // Using the same token!
                           message.getToken(),
                           // What you need to be able to do to access the parent
                           requestedAuthorization,
                           // The current oneclient
                           context.client(),
                           new AuthCallback() {

                               @Override
                               public void onUnauthorized(RemoteInvalidAuthorizationCause cause) {
                                   // Any refusal from the parent check is reported as
                                   // NoAuthorizationForImplicitPut rather than the parent check's
                                   // own cause.
                                   callback.onUnauthorized(new NoAuthorizationForImplicitPut());
                               }

                               @Override
                               public void onFailure(Throwable t) {
                                   callback.onFailure(t);
                               }

                               @Override
                               public void onAuthorized(Addressable nodeForWhichAuthorizationWasValid) {
                                   // The node reported is whichever node the parent check names,
                                   // which need not be nodeToBeAppended.
                                   callback.onAuthorized(nodeForWhichAuthorizationWasValid);
                               }
                           }
                   );
               }

               public void onUnauthorized(WithUnauthorizedContext context)
               {
                   // A denied load of a reference node is approved with a null node. Any other
                   // denial forwards the load's cause, cast to RemoteInvalidAuthorizationCause,
                   // which throws ClassCastException if the cause is of another type.
                   if(NxExt.isReference(nodeToBeAppended)) {
                       callback.onAuthorized(null);
                       return;
                   }

                   callback.onUnauthorized((RemoteInvalidAuthorizationCause)context.cause());
               }

               public void onFailure(Throwable t)
               {
                   // Load errors are forwarded unchanged, so no authorization decision is made for
                   // this message.
                   callback.onFailure(t);
               }
           });
    }
}
