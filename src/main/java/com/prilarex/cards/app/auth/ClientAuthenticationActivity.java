/*
 * Picks a sign-in provider and returns its AuthResult to the activity's caller. On first creation
 * it loads ClientAuthProvider implementations with ServiceLoader and keeps those named in the
 * caller's list. It then either authorizes directly with a single provider or shows a dialog of
 * provider buttons. Providers report back through onAuthResult, which finishes with RESULT_OK; no
 * matching provider or a cancelled dialog finishes with RESULT_CANCELED. Permission results are
 * fanned out to registered PermissionsDelegate callbacks, which is how provider fragments learn of
 * grants.
 */
package com.prilarex.cards.app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.prilarex.cards.R;
import com.prilarex.cards.app.PermissionsDelegator;
import com.prilarex.utils.name.Names;

import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Logger;

public class ClientAuthenticationActivity extends Activity implements PermissionsDelegator, ClientAuthProvider.AuthProviderListener {
    private static final Logger log = Logger.getLogger(ClientAuthenticationActivity.class.getName());

    public static final String EXTRA_NEED_AVATAR_PIC = "needAvatarPic";
    public static final String EXTRA_AUTH_RESULT = "com.prilarex.cards.authResult";
    public static final String EXTRA_AUTH_PROVIDERS = "com.prilarex.cards.authProviders";
    /**
     * Key inside the state bundle; its value is false once provider setup has run.
     */
    private static final String STATE_FIRST_LAUNCH = "firstLaunch";
    private static final String STATE_STATE = "state";

    /**
     * The dialog is not saved. If it is showing when state is saved, the flag below is reset so
     * the choice is rebuilt after a recreate.
     */
    private transient AlertDialog dialog;
    /**
     * Activity-owned state, saved under STATE_STATE and restored into a fresh bundle in onCreate.
     */
    private Bundle state;
    /**
     * Delegates registered by provider fragments; because it is a set, adding the same delegate
     * twice keeps one entry.
     */
    private Set<PermissionsDelegate> callbacks = Sets.newHashSet();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.fine("activity.onCreate");
        super.onCreate(savedInstanceState);
        state = new Bundle();
        if (savedInstanceState != null) {
            Bundle savedState = savedInstanceState.getBundle(STATE_STATE);
            if (savedState != null) {
                state.putAll(savedState);
            }
        }
        // Provider setup runs on the first creation, or again if the choice dialog was showing.
        // Otherwise a recreated activity waits for a fragment or callback to finish it.
        if (state.getBoolean(STATE_FIRST_LAUNCH, true)) {
            // Cleared before setup, so a later recreate skips setup unless onSaveInstanceState
            // puts true back.
            state.putBoolean(STATE_FIRST_LAUNCH, false);
            setContentView(R.layout.activity_choose_authentication);
            List<String> supportedAuthMethods = getIntent().getStringArrayListExtra(EXTRA_AUTH_PROVIDERS);
            boolean needAvatarPic = getIntent().getBooleanExtra(EXTRA_NEED_AVATAR_PIC, false);
            List<ClientAuthProvider> supportedProviders = Lists.newArrayList();
            // With an empty list no providers are loaded, and the activity finishes cancelled
            // below.
            if (supportedAuthMethods.size() >= 1) {
                ServiceLoader<ClientAuthProvider> authProviders = ServiceLoader.load(ClientAuthProvider.class, getClassLoader());
                for (ClientAuthProvider provider : authProviders) {
                    // A provider is kept only if its getName appears in the caller's list.
                    if (supportedAuthMethods.contains(provider.getName())) {
                        supportedProviders.add(provider);
                    }
                }
            }

            String preferredProvider = PreferenceManager.getDefaultSharedPreferences(this).getString("auth_provider", "");
            // If the name saved by the remember checkbox selects a supported provider, the list is
            // cut to that one provider and the dialog is skipped.
            Optional<ClientAuthProvider> foundProvider = Iterables.tryFind(supportedProviders, Names.withName(preferredProvider));
            if (foundProvider.isPresent()) {
                supportedProviders = Collections.singletonList(foundProvider.get());
            }
            // Example: the caller lists two names but only one provider is found, or one was
            // remembered; the size is 1, so authorize runs at once with a null state bundle.
            if (supportedProviders.size() == 1) {
                ClientAuthProvider provider = supportedProviders.get(0);
                provider.init();
                provider.authorize(this, null, needAvatarPic);
            } else if (supportedProviders.size() > 1){
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.choose_authentication_title);
                LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dlgMainView = inflater.inflate(R.layout.choose_authentication_fragment, null, false);
                ViewGroup buttonContainer = (ViewGroup) dlgMainView.findViewById(R.id.auth_button_container);
                List<View> allButtons = Lists.newArrayList();
                CheckBox rememberChoiceCheckbox = (CheckBox) dlgMainView.findViewById(R.id.auth_checkbox_remember_choice);
                for (ClientAuthProvider provider : supportedProviders) {
                    provider.init();
                    View button = provider.createAndAddAuthButton(this, buttonContainer);
                    allButtons.add(button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tag set by createAndAddAuthButton identifies the provider behind
                            // the pressed button.
                            ClientAuthProvider authProvider = (ClientAuthProvider) view.getTag();
                            if (rememberChoiceCheckbox.isChecked()) {
                                PreferenceManager.getDefaultSharedPreferences(ClientAuthenticationActivity.this)
                                        .edit()
                                        .putString("auth_provider", authProvider.getName())
                                        .apply();
                            }
                            // Nulling the dialog stops onSaveInstanceState from marking setup for
                            // a rerun and keeps onDestroy from dismissing it again.
                            dialog.dismiss();
                            dialog = null;                            
                            authProvider.authorize(ClientAuthenticationActivity.this, null, needAvatarPic);
                        }
                    });
                }
                builder = builder.setView(dlgMainView);
                // Backing out of the choice finishes with RESULT_CANCELED and no data.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

                dialog = builder.create();
                dialog.show();
            } else {
                // Reached when no supported provider was found.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        log.fine("ClientAuthActivity.onSaveInstanceState");
        // The copy leaves the live state untouched. Example: firstLaunch is false and the dialog
        // is showing, so the saved copy carries true and the next onCreate rebuilds the dialog.
        Bundle savedState = state;
        if (dialog != null && dialog.isShowing()) {
            savedState = new Bundle(state);
            savedState.putBoolean(STATE_FIRST_LAUNCH, true);
        }
        outState.putBundle(STATE_STATE, savedState);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog that is still showing from outliving the activity window.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        log.fine("ClientAuthActivity.onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        log.fine("ClientAuthActivity.onPause");
        super.onPause();
    }

    @Override
    public void onAuthResult(AuthResult result) {
        log.fine("activity.onAuthResult");
        if (dialog != null) {
            dialog.dismiss();
        }
        // AuthResult is Serializable, so it travels as an extra to whoever started this activity.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_AUTH_RESULT, result);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void addPermissionsCallback(PermissionsDelegate callback) {
        callbacks.add(callback);
    }

    @Override
    public void removePermissionsCallback(PermissionsDelegate callback) {
        callbacks.remove(callback);
    }

    /**
     * Every registered delegate receives each result together with this activity, and each filters
     * by request code itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PermissionsDelegate cb : callbacks) {
            cb.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }
}
