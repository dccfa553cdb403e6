/*
 * Maps each supported message type to the access level its token must grant, then passes the
 * message's node, the token and that level to the injected NodeAuthorizer, which answers through
 * the caller's callback. Commits and posts need write-only rights, pulls and resolves need
 * read-only rights, and clearing versions needs read-write. Any other message type throws instead
 * of calling the callback, so callers must expect an exception as well as a callback.
 */
package nx.server.auth.internal.policies;

import nx.auth.v01.Token;
import nx.remote.messages.AuthorizedRemoteNetworkMessage;
import nx.remote.messages.CommitMessage;
import nx.remote.messages.v01.ClearVersionsMessageData;
import nx.remote.messages.v01.PostMessage;
import nx.remote.messages.v01.PullVersionsMessageData;
import nx.remote.messages.v01.ResolveMessageData;
import nx.server.auth.AuthorizationPolicy;
import nx.server.auth.NodeAuthorizer;

import one.core.domain.OneClient;

//----------------------------------------------------------------------
public class TokenGuardPolicy implements AuthorizationPolicy
{
    //------------------------------------------------------------------
    private final NodeAuthorizer nodeAuthorizer;

    //------------------------------------------------------------------
    @Override
    public void authorize(
            AuthorizedRemoteNetworkMessage authMessage,
            OneClient client,
            AuthCallback callback)
    {
        // The token is passed along as-is; whether it grants the level for the node is decided
        // entirely by the authorizer.
        String token = authMessage.getToken();

        // TODO: ADD more permission labels when required (e.g., READ_NODE_VALUES, etc.)
        Token.Authorization requestedAuthorization;
        // The first matching instanceof test wins. A message implementing several of these types
        // therefore gets the level of the earliest branch it matches, for example WRITEONLY for
        // anything that is a CommitMessage.
        if (authMessage instanceof CommitMessage)
            requestedAuthorization = Token.Authorization.WRITEONLY;
        else if (authMessage instanceof PullVersionsMessageData)
            requestedAuthorization = Token.Authorization.READONLY;
        else if (authMessage instanceof ResolveMessageData)
            requestedAuthorization = Token.Authorization.READONLY;
        else if (authMessage instanceof PostMessage)
            requestedAuthorization = Token.Authorization.WRITEONLY;
        else if (authMessage instanceof ClearVersionsMessageData) // TODO: What's the correct access level for 'clearVersions'
            requestedAuthorization = Token.Authorization.READWRITE; // TODO: Is it even required to check authorization for Clear Versions
        else
            throw new IllegalStateException("Cannot determine requested authorization type for message [" + authMessage + "]");

        // TODO: REFACTOR THIS
        nodeAuthorizer.authorizeNode(
            authMessage.getNode(),
            token,
            requestedAuthorization,
            client,
            callback
        );
    }

    //------------------------------------------------------------------
    public TokenGuardPolicy(NodeAuthorizer nodeAuthorizer)
    {
        // The authorizer is the only state this policy holds, and every call shares it.
        this.nodeAuthorizer = nodeAuthorizer;
    }
}
