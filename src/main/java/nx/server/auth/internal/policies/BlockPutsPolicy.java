/*
 * Rejects commits whose do-statement is a managed put unless the message token equals the secret
 * given at construction. Every other message, including commits with other statements, is
 * authorized with a null node. authorize checks for a commit, delegates to the overridable
 * checkCommitMessage, and turns a false result into NoAuthorizationForPut.
 */
package nx.server.auth.internal.policies;

import nx.core.statements.v01.PutStatement;
import nx.persistence.ModifyingStatement;
import nx.persistence.statements.v01.ManagedPutStatement;
import nx.remote.messages.AuthorizedRemoteNetworkMessage;
import nx.remote.messages.CommitMessage;
import nx.remote.messages.auth.v01.NoAuthorizationForPut;
import nx.remote.utils.NxRemoteUtils;
import nx.server.auth.AuthorizationPolicy;

import one.core.domain.OneClient;

//----------------------------------------------------------------------
public class BlockPutsPolicy implements AuthorizationPolicy
{
    //------------------------------------------------------------------
    protected final String putSecret;

    //------------------------------------------------------------------
    protected boolean checkCommitMessage(CommitMessage message)
    {
        ModifyingStatement s = message.getVersion().getDoStatement();
        assert(s != null);
        if(s instanceof ManagedPutStatement)
        {
            assert(((ManagedPutStatement)s).getStatement() instanceof PutStatement);
            // The comparison calls equals on the message token. A null token throws
            // NullPointerException here for put commits, and a null putSecret makes every put
            // fail.
            if(!message.getToken().equals(putSecret))
            {
                // TODO: Log the does commands with timestamp for later inspection
                return false;
            }
        }
        // Statements other than puts are never compared against the secret.
        return true;
    }

    //------------------------------------------------------------------
    @Override
    public void authorize(
            AuthorizedRemoteNetworkMessage message,
            OneClient client,
            AuthCallback callback)
    {
        if(NxRemoteUtils.isCommitMessage(message))
        {
            // Only the boolean from checkCommitMessage reaches this point, so a subclass can
            // override it to change which commits pass without touching the callback handling.
            if(!checkCommitMessage(NxRemoteUtils.asCommitMessage(message)))
            {
                callback.onUnauthorized(new NoAuthorizationForPut());
                return;
            }
        }
        callback.onAuthorized(null);
    }

    //------------------------------------------------------------------
    public BlockPutsPolicy(String putSecret)
    {
        this.putSecret = putSecret;
    }
}
