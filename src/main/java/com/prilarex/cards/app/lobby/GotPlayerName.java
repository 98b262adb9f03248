/*
 * Serializable predicate over a continuation context that is true when the AuthResult in the
 * context state has a non-null, non-empty name.
 */
package com.prilarex.cards.app.lobby;

import com.google.common.base.Strings;
import com.prilarex.cards.app.auth.AuthResult;
import com.prilarex.util.android.continuations.Context;
import com.prilarex.util.android.continuations.SerializablePredicate;

public class GotPlayerName implements SerializablePredicate<Context> {
    private static final long serialVersionUID = 1L;
    @Override
    public boolean apply(Context context) {
        AuthResult authResult = AbstractLobbyActivity.getAuthResult(context.state);
        return !Strings.isNullOrEmpty(authResult.name);
    }
}
