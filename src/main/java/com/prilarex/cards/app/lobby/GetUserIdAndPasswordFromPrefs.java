/*
 * A serializable continuation step that fills the AuthResult in the context state from the default
 * shared preferences. The stored player id becomes userId, and the stored password becomes both
 * password and authorizationToken.
 */
package com.prilarex.cards.app.lobby;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.auth.AuthResult;
import com.prilarex.util.android.continuations.Context;
import com.prilarex.utils.SerializableCallback;

import java.util.UUID;

public class GetUserIdAndPasswordFromPrefs implements SerializableCallback<Context> {
    private static final long serialVersionUID = 1L;
    @Override
    public void call(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.environment);
        AuthResult authResult = AbstractLobbyActivity.getAuthResult(context.state);
        authResult.userId = Prefs.getPlayerId(prefs).toString();
        String password = Prefs.getPlayerPassword(prefs);
        // When no password is stored yet, a random UUID is generated and saved, and later runs
        // reuse it.
        if (password == null) {
            password = UUID.randomUUID().toString();
            Prefs.setPlayerPassword(prefs, password);
        }
        authResult.authorizationToken = password;
        authResult.password = password;
        context.state.putSerializable("authResult", authResult);
    }
}
