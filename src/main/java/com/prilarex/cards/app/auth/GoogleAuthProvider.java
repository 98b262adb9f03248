/*
 * Provides Google sign-in as a ClientAuthProvider. When Play services are available the provider
 * shows a sign-in button, and authorize adds a headless GoogleAuthFragment. The fragment keeps its
 * progress as bits in a saved Bundle, and doNextAction advances it on resume, on client connection
 * and after each step. doNextAction launches the sign-in activity, then downloads the account
 * photo in the background, then hands the AuthResult to the host listener. handleSignInResult
 * records how sign-in ended, and a connection suspension clears the requested bits so those steps
 * run again.
 */
package com.prilarex.cards.app.auth;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.common.io.ByteStreams;
import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GoogleAuthProvider implements ClientAuthProvider {
    /**
     * Set only once Play services report SUCCESS; until then init can be called again and each
     * call rechecks.
     */
    boolean initialised = false;

    @Override
    public void init() {
        if (!initialised) {
            int availabilityResponse = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(CardsApplication.getContext());
            if (availabilityResponse == ConnectionResult.SUCCESS) {
                initialised = true;
            }
        }
    }

    @Override
    public View createAndAddAuthButton(Activity context, ViewGroup parent) {
        View view;
        if (initialised) {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View authButtonView = layoutInflater.inflate(R.layout.google_auth_provider_button, parent);
            view = (View) authButtonView.findViewById(R.id.google_auth_button);
            view.setTag(this);
        } else {
            // Without Play services an unattached Space is returned, so the caller still gets a
            // view but no Google button.
            view = new Space(context);
        }
        return view;
    }

    @Override
    public void authorize(Activity activity, Bundle state, boolean needProfilePic) {
        // Added without a tag; the fragment reports back only through the host listener.
        activity.getFragmentManager().beginTransaction().add(new GoogleAuthFragment(), null).commit();
    }

    @Override
    public String getName() {
        return "google";
    }

    public static class GoogleAuthFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks {
        private static final Logger log = Logger.getLogger(GoogleAuthProvider.class.getName());
        private static final String STATE_SIGN_IN_STATE = "signInState";
        private static final String STATE_PROFILE_PHOTO_URI = "profilePhotoUri";
        private static final String STATE_AUTH_RESULT = "authResult";

        private static final int SIGN_IN_REQUESTED = 1;
        private static final int SIGN_IN_SUCCESS = 2;
        private static final int SIGN_IN_FAILED = 4;
        private static final int PROFILE_REQUESTED = 8;
        private static final int PROFILE_RECEIVED = 0x10;
        /**
         * Finished sign-in means both SUCCESS and PROFILE_RECEIVED are set (2|16 = 18); FAILED is
         * a separate terminal bit.
         */
        private static final int SIGN_IN_COMPLETED = SIGN_IN_SUCCESS | PROFILE_RECEIVED;

        // Server client ID used to request the ID token
        private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
        private static final int REQUEST_CODE_SIGN_IN = 2002;

        private GoogleApiClient client;
        private final Bundle state = new Bundle();
        /**
         * The host activity when it implements AuthProviderListener; otherwise null and no result
         * is delivered.
         */
        private AuthProviderListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getActivity() instanceof AuthProviderListener) {
                listener = (AuthProviderListener)getActivity();
            }
            if (savedInstanceState != null) {
                state.putAll(savedInstanceState);
                // A photo download still in flight answers the instance before recreation, so
                // this instance asks again.
                if ((state.getInt(STATE_SIGN_IN_STATE) & PROFILE_RECEIVED) == 0) {
                    state.putInt(STATE_SIGN_IN_STATE, state.getInt(STATE_SIGN_IN_STATE) & ~PROFILE_REQUESTED);
                }
            }
            // Arguments are merged after saved state and so override matching keys.
            if (getArguments() != null) {
                state.putAll(getArguments());
            }
            // The ID token requested here is what handleSignInResult stores as authorizationToken.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(SERVER_CLIENT_ID)
                    .build();

            // The client is only built here; onStart connects it and onStop disconnects it, so it
            // is connected only while the fragment is started.
            client = new GoogleApiClient.Builder(getActivity())
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addConnectionCallbacks(this)
                    .build();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putAll(state);
        }

        @Override
        public void onStop() {
            client.disconnect();
            super.onStop();
        }

        @Override
        public void onStart() {
            super.onStart();
            client.connect();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Runs on each resume, including the one that follows onActivityResult, which is how a
            // sign-in result moves the flow forward.
            doNextAction();
        }

        private void doNextAction() {
            // A missing key reads as 0, so a fresh fragment starts with no bits set.
            int currentState = state.getInt(STATE_SIGN_IN_STATE);

            // First pass: REQUESTED is stored before the launch, so a resume or connection
            // callback during the sign-in activity does not launch it again.
            if ((currentState & SIGN_IN_REQUESTED) == 0) {
                currentState |= SIGN_IN_REQUESTED;
                state.putInt(STATE_SIGN_IN_STATE, currentState);
                Intent intent = Auth.GoogleSignInApi.getSignInIntent(client);
                startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
            } else if ((currentState & SIGN_IN_FAILED) == 0
                    && SIGN_IN_COMPLETED != (currentState & SIGN_IN_COMPLETED)) {
                // sign-in pending or profile not yet complete
                if ((currentState & PROFILE_REQUESTED) == 0) {
                    // once signed in, fetch the profile photo
                    if ((currentState & SIGN_IN_SUCCESS) != 0) {
                        try {
                            // The bit is stored before the download starts, so a call arriving
                            // meanwhile does not start a second task.
                            currentState |= PROFILE_REQUESTED;
                            state.putInt(STATE_SIGN_IN_STATE, currentState);
                            Uri photoUri = (Uri) state.getParcelable(STATE_PROFILE_PHOTO_URI);
                            if (photoUri != null) {
                                final URL url = new URL(photoUri.toString());
                                AsyncTask<URL, Void, byte[]> task = new AsyncTask<URL, Void, byte[]>() {
                                    @Override
                                    protected byte[] doInBackground(final URL... url) {
                                        byte[] imageData;
                                        try {
                                            HttpURLConnection conn = (HttpURLConnection) url[0].openConnection();
                                            conn.connect();
                                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                imageData = ByteStreams.toByteArray(conn.getInputStream());
                                                // A fetched image is reduced to the 96x96 PNG before
                                                // it is stored; a non-200 response or an IO error
                                                // yields null.
                                                imageData = CropProfilePhoto.cropToSizeAndAspect(imageData);
                                            } else {
                                                imageData = null;
                                            }
                                        } catch (IOException ex) {
                                            log.log(Level.WARNING, "Unable to fetch profile image", ex);
                                            imageData = null;
                                        }
                                        return imageData;
                                    }

                                    @Override
                                    protected void onPostExecute(byte[] result) {
                                        // A task finishing after the fragment is detached leaves
                                        // the state untouched and does not advance it.
                                        if (!isDetached()) {
                                            super.onPostExecute(result);
                                            AuthResult authResult = getAuthResult();
                                            if (result != null) {
                                                log.info("Got profile image");
                                            }
                                            // profileImage is set even to null and
                                            // PROFILE_RECEIVED is added either way, so a failed
                                            // download still completes sign-in without a picture:
                                            // SUCCESS, REQUESTED and PROFILE_REQUESTED give 11,
                                            // plus 16 gives 27, and 27 & 18 == 18, so the next
                                            // call delivers.
                                            authResult.profileImage = result;
                                            state.putSerializable(STATE_AUTH_RESULT, authResult);
                                            int currentState = state.getInt(STATE_SIGN_IN_STATE);
                                            currentState |= PROFILE_RECEIVED;
                                            state.putInt(STATE_SIGN_IN_STATE, currentState);
                                            doNextAction();
                                        }
                                    }
                                };
                                task.execute(url);
                            } else {
                                // Accounts with no photo URL skip the download and complete at
                                // once through the same recursion.
                                currentState |= PROFILE_RECEIVED;
                                state.putInt(STATE_SIGN_IN_STATE, currentState);
                                doNextAction();
                            }
                        } catch (MalformedURLException ex) {
                            log.log(Level.WARNING, "Unable to download profile image, bad url.", ex);
                        }
                    }
                }
            } else {
                // sign-in failed or completed with profile, deliver the result
                if (listener != null) {
                    // Failure and completion both deliver through getAuthResult; after a failure
                    // it carries no account fields.
                    listener.onAuthResult(getAuthResult());
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_CODE_SIGN_IN) {
                // TODO don't be ignoring the passed in resultCode
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            }
        }

        @Override
        public void onConnected(final Bundle bundle) {
            log.info("onConnected");
            // The second trigger besides onResume; the stored requested bits keep the launch and
            // the download from starting twice when both fire.
            doNextAction();
        }

        @Override
        public void onConnectionSuspended(int reason) {
            log.log(Level.INFO, "Connection suspended, reason {0}", reason);
            int currentState = state.getInt(STATE_SIGN_IN_STATE);
            // With SIGN_IN_REQUESTED cleared, the next doNextAction takes its first branch and
            // launches the sign-in activity again, whatever other bits are set.
            currentState &= ~(SIGN_IN_REQUESTED | PROFILE_REQUESTED);
            state.putInt(STATE_SIGN_IN_STATE, currentState);
        }

        /**
         * A newly built result is not stored here; it only reaches the state when a step writes it
         * back with putSerializable.
         */
        private AuthResult getAuthResult() {
            AuthResult result = (AuthResult) state.getSerializable(STATE_AUTH_RESULT);
            if (result == null) {
                result = new AuthResult();
            }
            return result;
        }

        private void handleSignInResult(GoogleSignInResult result) {
            AuthResult authResult = getAuthResult();
            int currentState = state.getInt(STATE_SIGN_IN_STATE);
            // A null result or a failed status sets FAILED, which doNextAction treats as terminal.
            if (result != null && result.isSuccess()) {
                log.info("Sign in success");
                authResult.authType = "google";
                GoogleSignInAccount signInAccount = result.getSignInAccount();
                // Success without an account still sets SUCCESS; with no photo URI stored, the
                // flow then completes straight away with only authType filled.
                if (signInAccount != null) {
                    authResult.authRealmId = signInAccount.getId();
                    authResult.authorizationToken = signInAccount.getIdToken();
                    authResult.name = signInAccount.getDisplayName();
                    authResult.password = UUID.randomUUID().toString();
                    state.putParcelable(STATE_PROFILE_PHOTO_URI, signInAccount.getPhotoUrl());
                }
                currentState |= SIGN_IN_SUCCESS;
                state.putSerializable(STATE_AUTH_RESULT, authResult);
            } else {
                log.info("Sign in failed");
                currentState |= SIGN_IN_FAILED;
            }
            // This does not call doNextAction itself; the onResume that follows the activity
            // result advances the flow.
            state.putInt(STATE_SIGN_IN_STATE, currentState);
        }
    }
}
