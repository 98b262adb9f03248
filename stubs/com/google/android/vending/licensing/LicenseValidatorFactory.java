// Stand-in for the Google Play licensing library, which is not available here: only the members the app calls.
package com.google.android.vending.licensing;

public interface LicenseValidatorFactory {
    AbstractLicenseValidator newValidator(Policy policy, LicenseCheckerCallback lcc, String packageName, String versionCode);
}
