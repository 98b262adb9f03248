/*
 * Runs one authentication round trip for a host activity. A static factory puts the options in the
 * arguments, and onCreate merges those arguments with any saved state. While the firstUse flag is
 * unset, onCreate launches ClientAuthenticationActivity. onActivityResult parks the returned
 * intent, and onResume turns it into an AuthResult. The result then goes out as a local broadcast
 * or to the host if it implements ClientAuthProvider.AuthProviderListener. The state bundle is
 * what survives recreation, so the firstUse flag kept there stops a recreated fragment from
 * launching the activity a second time.
 */
package com.prilarex.cards.app.auth;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.collect.Lists;
import com.prilarex.android.util.fragments.FragmentHost;
import com.prilarex.utils.Pair;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientAuthenticationFragment extends Fragment {
    public static final String FRAG_TX_NAME = "ClientAuthenticationFragment";
    public static final String BROADCAST_ACTION_AUTH_RESULT = "com.prilarex.cards.auth.authResult";
    public static final String EXTRA_AUTH_RESULT = "authResult";
    public static final String EXTRA_USER_DATA = "userData";

    /**
     * These keys share one bundle with the argument keys; STATE_SILENT and STATE_BROADCAST_RESULT
     * hold the same strings the broadcast factory writes, so after the merge in onCreate those
     * arguments are read back through these constants.
     */
    private static final String STATE_FIRST_USE = "firstUse";
    private static final String STATE_SILENT = "silent";
    private static final String STATE_BROADCAST_RESULT = "broadcastResult";
    private static final String STATE_STATE_BUNDLE = "state";

    private static final int REQUEST_CODE_AUTHENTICATE = 4001;
    private static final Logger log = Logger.getLogger(ClientAuthenticationFragment.class.getName());
    private Activity parentActivity;

    /**
     * Arguments plus saved state, merged in onCreate and written back whole in
     * onSaveInstanceState.
     */
    private Bundle state;
    /**
     * Result code and intent from the authentication activity, held from onActivityResult until
     * the next onResume; it lives only in memory, not in the saved state.
     */
    private Pair<Integer, Intent> pendingResult;

    /**
     * Builds a fragment whose result goes straight to the host activity; no broadcastResult flag
     * is written, so onResume takes the listener path.
     */
    public static ClientAuthenticationFragment chooseAuthentication(boolean needAvatarPic, Iterable<String> authProviders) {
        ClientAuthenticationFragment frag = new ClientAuthenticationFragment();
        Bundle args = new Bundle();
        args.putBoolean("needAvatarPic", needAvatarPic);
        args.putStringArrayList("authProviders", Lists.newArrayList(authProviders));
        frag.setArguments(args);
        return frag;
    }

    /**
     * Builds a fragment whose result goes out as a local broadcast; userData rides in the
     * arguments and is echoed back under EXTRA_USER_DATA, so a receiver can match the result to
     * what it passed in.
     */
    public static ClientAuthenticationFragment chooseAuthenticationWithBroadcastResult(boolean needAvatarPic, Iterable<String> authProviders, Intent userData, boolean silent) {
        ClientAuthenticationFragment frag = new ClientAuthenticationFragment();
        Bundle args = new Bundle();
        args.putBoolean("needAvatarPic", needAvatarPic);
        args.putStringArrayList("authProviders", Lists.newArrayList(authProviders));
        args.putParcelable("userData", userData);
        args.putBoolean("broadcastResult", true);
        args.putBoolean("silent", silent);
        frag.setArguments(args);
        return frag;
    }

    public ClientAuthenticationFragment() {
        log.fine("ClientAuthFragment CONSTRUCTOR");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(STATE_STATE_BUNDLE, state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.log(Level.FINE, "Fragment.onCreate");
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A fresh bundle on each creation; arguments go in first and saved state second, so a
        // saved firstUse=false overrides the argument defaults.
        state = new Bundle();
        if (args != null) {
            state.putAll(args);
        }
        if (savedInstanceState != null) {
            Bundle savedState = savedInstanceState.getBundle(STATE_STATE_BUNDLE);
            if (savedState != null) {
                state.putAll(savedState);
            }
        }
        parentActivity = getActivity();
        // A missing key reads as true, so a new fragment launches the activity while a restored
        // one, whose saved state holds false, does not; the flag is written before the launch so a
        // save during it records the launch.
        if (state.getBoolean(STATE_FIRST_USE, true)) {
            state.putBoolean(STATE_FIRST_USE, false);
            // The launch options are read from the arguments, not from the merged state.
            boolean needAvatarPic = args.getBoolean("needAvatarPic", false);
            ArrayList<String> supportedAuthMethods = args.getStringArrayList("authProviders");
            Intent intent = new Intent(parentActivity, ClientAuthenticationActivity.class);
            intent.putStringArrayListExtra("com.prilarex.cards.authProviders", supportedAuthMethods);
            intent.putExtra("needAvatarPic", needAvatarPic);
            startActivityForResult(intent, REQUEST_CODE_AUTHENTICATE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.fine("ChooseAuthFragment.ONDESTROY");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.fine("fragment.onActivityResult");
        // Only the authentication request is kept for onResume; other request codes pass through
        // untouched.
        if (requestCode == REQUEST_CODE_AUTHENTICATE) {
            pendingResult = Pair.of(resultCode, data);
        }
    }

    @Override
    public void onResume() {
        log.fine("ChooseAuthFragment.onResume");
        super.onResume();
        // if we have a pending result deliver it and clean up.
        if (pendingResult != null) {
            Intent data = pendingResult.second;
            // Cleared before delivery so a later onResume cannot hand out the same result a second
            // time.
            pendingResult = null;
            log.fine("ChooseAuthFragment COMMIT REMOVE FRAG");
            ((FragmentHost)getActivity()).popBackStackEventually(FRAG_TX_NAME, 1);
            AuthResult authResult;
            // With no intent an empty AuthResult is built, so the no-data case still sends an
            // AuthResult object.
            if (data == null) {
                authResult = new AuthResult();
            }
            else {
                authResult = (AuthResult) data.getSerializableExtra("com.prilarex.cards.authResult");
            }
            // Broadcast mode takes priority; the host listener is tried only when the flag is
            // absent or false, and with neither the result is dropped.
            if (state.getBoolean(STATE_BROADCAST_RESULT, false)) {
                Intent broadcast = new Intent(BROADCAST_ACTION_AUTH_RESULT).putExtra(EXTRA_AUTH_RESULT, authResult).putExtra(EXTRA_USER_DATA, (Parcelable) state.getParcelable("userData"));
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
            }
            else if (parentActivity instanceof ClientAuthProvider.AuthProviderListener) {
                ((ClientAuthProvider.AuthProviderListener)parentActivity).onAuthResult(authResult);
            }
        }
    }
}
