package com.prilarex.cards.app.lobby;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.prilarex.android.util.fragments.FragmentHost;
import com.prilarex.cards.app.auth.ClientAuthenticationFragment;
import com.prilarex.util.android.continuations.Context;
import com.prilarex.util.android.continuations.SerializablePredicate;
import com.prilarex.utils.SerializableCallback;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the player sign in with one of the providers listed under "authProviders" in the state,
 * then waits until the lobby activity has put the result under "authResult".
 */
public class ChooseAuthenticationMethod implements SerializableCallback<Context> {
    private static final long serialVersionUID = 1L;

    @Override
    public void call(Context context) {
        Bundle state = context.state;
        // A result from an earlier sign-in must not end the wait below.
        state.remove(AbstractLobbyActivity.STATE_AUTH_RESULT);
        ArrayList<String> authProviders = state.getStringArrayList("authProviders");
        FragmentTransaction transaction = context.environment.getFragmentManager().beginTransaction()
                .add(ClientAuthenticationFragment.chooseAuthentication(state.getBoolean("needAvatarPic", false),
                        authProviders == null ? Collections.<String>emptyList() : authProviders),
                        ClientAuthenticationFragment.FRAG_TX_NAME)
                .addToBackStack(ClientAuthenticationFragment.FRAG_TX_NAME);
        ((FragmentHost) context.environment).commitTransactionEventually(transaction);
        context.continuations.suspendAndThenResumeIf(new GotAuthResult());
    }

    private static class GotAuthResult implements SerializablePredicate<Context> {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean apply(Context context) {
            return context.state.containsKey(AbstractLobbyActivity.STATE_AUTH_RESULT);
        }
    }
}
