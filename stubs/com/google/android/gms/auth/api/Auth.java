// Stand-in for Google Play services, which are not available here: only the members the app calls.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in: no Google account can be signed in here.
 */
public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            // A chooser over an intent that no app handles: it finds nothing and returns
            // RESULT_CANCELED to the caller, without a sign-in.
            return Intent.createChooser(new Intent("com.google.android.gms.auth.SIGN_IN_STAND_IN"), null);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            // Ignores data and always fails; the real API reads the sign-in outcome from the
            // returned intent.
            return new GoogleSignInResult(null);
        }
    };

    private Auth() {
    }

    public interface GoogleSignInApi {
        Intent getSignInIntent(GoogleApiClient client);

        GoogleSignInResult getSignInResultFromIntent(Intent data);
    }
}
