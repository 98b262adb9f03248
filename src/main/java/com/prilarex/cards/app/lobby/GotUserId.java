/*
 * Serializable predicate over a continuation context that logs at FINE level and then returns the
 * isSuccessful result of the AuthResult held in the context state.
 */
package com.prilarex.cards.app.lobby;

import com.prilarex.cards.app.auth.AuthResult;
import com.prilarex.util.android.continuations.Context;
import com.prilarex.util.android.continuations.SerializablePredicate;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GotUserId implements SerializablePredicate<Context> {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean apply(Context context) {
        Logger.getLogger(GotUserId.class.getName()).log(Level.FINE, "checking GotUserId");
        AuthResult authResult = AbstractLobbyActivity.getAuthResult(context.state);
        return authResult.isSuccessful();
    }
}
