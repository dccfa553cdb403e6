/*
 * Accepts a message only when its token equals the master secret supplied at construction. A match
 * is approved with a null node; anything else is refused with NoMatchingTokenFound, and the
 * message type and client play no part.
 */
package nx.server.auth.internal.policies;

import java.util.ArrayList;
import java.util.Arrays;

import nx.remote.messages.AuthorizedRemoteNetworkMessage;
import nx.remote.messages.auth.v01.NoMatchingTokenFound;
import nx.server.auth.AuthorizationPolicy;

import one.core.domain.OneClient;

//----------------------------------------------------------------------
public class MasterSecretPolicy implements AuthorizationPolicy
{
    //------------------------------------------------------------------
    private final String masterSecret;

    //------------------------------------------------------------------
    @Override
    public void authorize(
            AuthorizedRemoteNetworkMessage message,
            OneClient client,
            AuthCallback callback)
    {
        // With assertions disabled, a null token is not caught here and throws
        // NullPointerException at the equals call below.
        assert message.getToken() != null : "No token is defined for message.\n  Invalid message [" + message + "]";

        if(message.getToken().equals(masterSecret))
        {
            callback.onAuthorized(null);
            return;
        }
        else
        {
            // The cause carries a mutable, single-entry list explaining that only the master token
            // is accepted.
            callback.onUnauthorized(new NoMatchingTokenFound(
                    new ArrayList<>(Arrays.asList("Only accepts master token."))
            ));
            return;
        }
    }


    //------------------------------------------------------------------
    public MasterSecretPolicy(String masterSecret)
    {
        this.masterSecret = masterSecret;
    }
}
