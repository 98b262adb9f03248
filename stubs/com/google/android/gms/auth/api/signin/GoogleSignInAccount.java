// Stand-in for Google Play services, which are not available here: only the members the app calls.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Stand-in: a signed-in account; never made here, as nobody can sign in.
 */
public class GoogleSignInAccount {
    /**
     * These fields are never set, so every getter returns null.
     */
    private String id;
    private String idToken;
    private String displayName;
    private Uri photoUrl;

    private GoogleSignInAccount() {
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
