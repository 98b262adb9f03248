/*
 * Provides Facebook login as one ClientAuthProvider. The provider inflates a button and, when
 * asked to authorize, adds a headless FacebookAuthFragment that does the work. The fragment gets
 * an access token: it reuses the current one if it is unexpired and already holds the required
 * permissions, and otherwise it starts a login. It then asks the Graph API for the user's name and
 * hands one AuthResult to the host activity. Progress is a bit mask in a Bundle saved with the
 * fragment, and each callback calls maybeDeliverResult to decide the next step.
 */
package com.prilarex.cards.app.auth;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.common.base.Joiner;
import com.prilarex.cards.R;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuthProvider implements ClientAuthProvider {
    /**
     * Read permissions requested at login, and also the set a cached token must contain to be
     * reused without a new login.
     */
    private static final List<String> REQUIRED_PERMISSIONS = Arrays.asList("email", "public_profile");
    public static final String FACEBOOK_AUTH_FRAGMENT = "facebookAuthFragment";

    @Override
    public void init() {
        // for now we do nothing here.
    }

    @Override
    public void authorize(Activity activity, Bundle state, boolean needProfilePic) {
        FacebookAuthFragment fragment = new FacebookAuthFragment();
        // The fragment has no view; it is added by tag only so it gets lifecycle and
        // activity-result callbacks.
        activity.getFragmentManager().beginTransaction().add(fragment, FACEBOOK_AUTH_FRAGMENT).commit();
    }

    @Override
    public String getName() {
        return "facebook";
    }

    @Override
    public View createAndAddAuthButton(Activity context, ViewGroup parent) {
        View button = createAuthButton(context, parent);
        button.setTag(this);
        return button;
    }

    private View createAuthButton(Context context, final ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with parent as root attaches the layout to parent and returns parent, so the
        // lookup that follows searches the whole parent for the button.
        View authButtonView = layoutInflater.inflate(R.layout.facebook_auth_provider_button, parent);
        Button authButton = (Button) authButtonView.findViewById(R.id.facebook_auth_button);
        return authButton;
    }

    public static class FacebookAuthFragment extends Fragment implements FacebookCallback<LoginResult> {
        private static final Logger log = Logger.getLogger(FacebookAuthProvider.class.getName());

        private static final String ARG_AUTH_STATE = "authState";
        private static final String ARG_AUTH_RESULT = "authResult";
        private static final String ARG_AUTH_ACCESS_TOKEN = "accessToken";

        /**
         * Bits of ARG_AUTH_STATE; COMPLETE is all four set (1|2|4|8 = 15), and onCancel and
         * onError write it directly to force delivery.
         */
        private static final int AUTH_STATE_AUTH_REQUESTED = 1;
        private static final int AUTH_STATE_AUTH_AUTHENTICATED = 2;
        private static final int AUTH_STATE_AUTH_PROFILE_RECEIVED = 4;
        private static final int AUTH_STATE_AUTH_PROFILE_REQUESTED = 8;
        private static final int AUTH_STATE_COMPLETE = 15;

        private Activity parentActivity;
        private CallbackManager callbackManager;
        /**
         * Holds the state mask, the AuthResult and the access token; being a Bundle it is copied
         * whole into the saved instance state.
         */
        private final Bundle state = new Bundle();

        private void initCallbackManager() {
            if (callbackManager == null) {
                callbackManager = CallbackManager.Factory.create();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            log.info("onCreate");
            parentActivity = getActivity();
            // Saved state goes in before the arguments, so an argument with the same key overrides
            // it.
            if (savedInstanceState != null) {
                state.putAll(savedInstanceState);
            }
            if (getArguments() != null) {
                state.putAll(getArguments());
            }
            initCallbackManager();

            AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
            LoginManager loginManager = LoginManager.getInstance();
            // Registered on every creation so this instance, not a previous one, gets the login
            // callbacks routed through callbackManager.
            loginManager.registerCallback(callbackManager, this);

            // REQUESTED clear means a first start. With a good cached token, onSuccess sets
            // AUTHENTICATED and maybeDeliverResult sends the Graph request (2|8 = 10); the call
            // below then adds REQUESTED (11), and when the reply adds PROFILE_RECEIVED the mask
            // reaches 15 and the result is delivered.
            if ((state.getInt(ARG_AUTH_STATE) & AUTH_STATE_AUTH_REQUESTED) == 0) {
                if (currentAccessToken != null && !currentAccessToken.isExpired()
                        && currentAccessToken.getPermissions().containsAll(REQUIRED_PERMISSIONS)) {
                    onSuccess(currentAccessToken);
                } else {
                    loginManager.logInWithReadPermissions(this, REQUIRED_PERMISSIONS);
                }
                maybeDeliverResult(getActivity(), true);
            } else if ((state.getInt(ARG_AUTH_STATE) & (AUTH_STATE_AUTH_PROFILE_REQUESTED | AUTH_STATE_AUTH_PROFILE_RECEIVED))
                    == AUTH_STATE_AUTH_PROFILE_REQUESTED) {
                // A profile request still in flight answers the instance before recreation, so
                // this instance asks again.
                state.putInt(ARG_AUTH_STATE, state.getInt(ARG_AUTH_STATE) & ~AUTH_STATE_AUTH_PROFILE_REQUESTED);
                // With the requested bit cleared, an authenticated state sends the profile request
                // again; without AUTHENTICATED nothing is sent.
                maybeDeliverResult(getActivity(), false);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putAll(state);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            log.log(Level.INFO, "onActivityResult: Got result {0}", requestCode);
            super.onActivityResult(requestCode, resultCode, data);
            // The SDK sees the login activity's result only through this forwarding, which leads
            // to onSuccess, onCancel or onError.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onSuccess(LoginResult result) {
            log.log(Level.INFO, "Login success, permissions {0}", Joiner.on(",").join(result.getRecentlyGrantedPermissions()));
            onSuccess(result.getAccessToken());
        }

        /**
         * Fills the shared AuthResult from the token, with a fresh random UUID as the password,
         * and keeps the token in state because maybeDeliverResult builds the Graph request from
         * it.
         */
        void onSuccess(AccessToken token) {
            AuthResult authResult = getResult();
            authResult.authorizationToken = token.getToken();
            authResult.password = UUID.randomUUID().toString();
            authResult.authRealmId = token.getUserId();
            state.putSerializable(ARG_AUTH_RESULT, authResult);
            state.putInt(ARG_AUTH_STATE, state.getInt(ARG_AUTH_STATE, 0) | AUTH_STATE_AUTH_AUTHENTICATED);
            state.putParcelable(ARG_AUTH_ACCESS_TOKEN, token);
            maybeDeliverResult(parentActivity, false);
        }

        @Override
        public void onCancel() {
            log.info("Facebook auth cancelled.");
            // Writing the full mask makes this maybeDeliverResult deliver at once; the AuthResult
            // then carries only authType, with no token or user id.
            state.putInt(ARG_AUTH_STATE, AUTH_STATE_COMPLETE);
            maybeDeliverResult(parentActivity, false);
        }

        @Override
        public void onError(FacebookException exception) {
            log.log(Level.WARNING, "Facebook auth failed", exception);
            state.putInt(ARG_AUTH_STATE, AUTH_STATE_COMPLETE);
            maybeDeliverResult(parentActivity, false);
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        /**
         * Lazily creates and stores the single AuthResult, so each step fills the same object and
         * it survives in the saved state.
         */
        private AuthResult getResult() {
            AuthResult result = (AuthResult) state.getSerializable(ARG_AUTH_RESULT);
            if (result == null) {
                result = new AuthResult();
                result.authType = "facebook";
                state.putSerializable(ARG_AUTH_RESULT, result);
            }
            return result;
        }

        private void maybeDeliverResult(Activity activity, boolean requestingAuth) {
            boolean deliverResult = false;
            // The host activity must be a listener; otherwise this throws before the state
            // changes, and that includes the calls made from onCreate.
            if (!(activity instanceof ClientAuthProvider.AuthProviderListener)) {
                throw new IllegalArgumentException();
            }
            if (requestingAuth) {
                state.putInt(ARG_AUTH_STATE, state.getInt(ARG_AUTH_STATE, 0) | AUTH_STATE_AUTH_REQUESTED);
            }
            int authState = state.getInt(ARG_AUTH_STATE, 0);
            // Delivery only happens when all four bits are set; partial states fall through to the
            // profile step below.
            if (authState == AUTH_STATE_COMPLETE) {
                deliverResult = true;
            }
            if (deliverResult) {
                ((ClientAuthProvider.AuthProviderListener)activity).onAuthResult(getResult());
            } else if ((authState & AUTH_STATE_AUTH_AUTHENTICATED) != 0) {
                // PROFILE_REQUESTED keeps a second Graph request from going out when several
                // callbacks run before the reply arrives.
                if ((authState & AUTH_STATE_AUTH_PROFILE_REQUESTED) == 0) {
                    // request profile
                    authState |= AUTH_STATE_AUTH_PROFILE_REQUESTED;
                    state.putInt(ARG_AUTH_STATE, authState);
                    AccessToken accessToken = state.getParcelable(ARG_AUTH_ACCESS_TOKEN);
                    GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject jsono, GraphResponse gr) {
                            // A null or unparsable reply leaves name unset but still marks the
                            // profile as received, so the flow completes either way.
                            if (jsono != null) {
                                try {
                                    AuthResult authResult = getResult();
                                    authResult.name = jsono.getString("name");
                                    state.putSerializable(ARG_AUTH_RESULT, authResult);
                                } catch (JSONException ex) {
                                    log.log(Level.WARNING, "Unexpected JSONException", ex);
                                }
                            }
                            state.putInt(ARG_AUTH_STATE, (state.getInt(ARG_AUTH_STATE) | AUTH_STATE_AUTH_PROFILE_RECEIVED));
                            maybeDeliverResult(parentActivity, false);
                        }
                    });
                    Bundle paramBundle = new Bundle();
                    // Asks the Graph API for the name field alone.
                    paramBundle.putString("fields", "name");
                    request.setParameters(paramBundle);
                    request.executeAsync();
                }
            }
        }
    }
}
