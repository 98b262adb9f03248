// Stand-in for Google Play services, which are not available here: only the members the app calls.
package com.google.android.gms.auth.api.signin;

/**
 * Stand-in: a sign-in succeeds only with an account, and no account is ever given here.
 */
public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
