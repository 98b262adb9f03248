// Stand-in for the Google Play licensing library, which is not available here: only the members the app calls.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(Policy.ResponseCode rc, String token);

    void dontAllow(Policy.ResponseCode rc, AuthzResponse ar);

    void applicationError(int errorCode);
}
