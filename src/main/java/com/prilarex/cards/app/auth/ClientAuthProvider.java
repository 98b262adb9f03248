/*
 * Contract for a sign-in method: init first, then either a button for the choice dialog or a
 * direct authorize call, with results delivered through AuthProviderListener.
 */
package com.prilarex.cards.app.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.prilarex.utils.name.HasName;

public interface ClientAuthProvider extends HasName {
    public interface AuthProviderListener {
        public void onAuthResult(AuthResult result);
    }
    void init();

    View createAndAddAuthButton(Activity activity, ViewGroup viewGroup);

    void authorize(Activity activity, Bundle state, boolean needProfilePic);
}
