// Stand-in for the Google Play licensing library, which is not available here: its licence server
// always refuses.
package com.google.android.vending.licensing;

/**
 * Stand-in for the Google Play licence server. It holds no licence for any package or user, so
 * every check is answered NOT_LICENSED, whatever the nonce, package or version.
 */
final class LicensingServer {
    static final int LICENSED = 0x0;
    static final int NOT_LICENSED = 0x1;

    void checkLicense(int nonce, String packageName, String versionCode, AbstractLicenseValidator validator) {
        validator.verify(NOT_LICENSED, null, null);
    }
}
