// Stand-in for the Google Play licensing library, which is not available here: only the members the app calls.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;

import com.prilarex.utils.Callback;

import java.util.HashSet;
import java.util.Set;

/**
 * Allows access on the policy's cached token while it needs no refresh; otherwise asks a new
 * validator for a nonce and the licence server for this package's licence. The licence server
 * here refuses every check (see {@link LicensingServer}).
 */
public class LicenseChecker {
    private final LicenseValidatorFactory validatorFactory;
    private final Policy policy;
    private final String packageName;
    private final String versionCode;
    private final LicensingServer server = new LicensingServer();
    private final Set<AbstractLicenseValidator> checksInProgress = new HashSet<>();

    public LicenseChecker(LicenseValidatorFactory validatorFactory, Context context, Policy policy) {
        this.validatorFactory = validatorFactory;
        this.policy = policy;
        packageName = context.getPackageName();
        versionCode = getVersionCode(context, packageName);
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        policy.isTokenRefreshNeeded(new Callback<Boolean>() {
            @Override
            public void call(Boolean refreshNeeded) {
                if (refreshNeeded) {
                    checkLicence(callback);
                } else {
                    callback.allow(Policy.ResponseCode.LICENSED, policy.getCachedToken());
                }
            }
        });
    }

    /**
     * Drops the checks still waiting for their nonce: the licence server is not asked for them.
     */
    public synchronized void onDestroy() {
        checksInProgress.clear();
    }

    private void checkLicence(LicenseCheckerCallback callback) {
        final AbstractLicenseValidator validator = validatorFactory.newValidator(policy, callback, packageName, versionCode);
        synchronized (this) {
            checksInProgress.add(validator);
        }
        validator.getNonce(new Callback<Integer>() {
            @Override
            public void call(Integer nonce) {
                synchronized (LicenseChecker.this) {
                    if (!checksInProgress.remove(validator)) {
                        return;
                    }
                }
                server.checkLicense(nonce, packageName, versionCode, validator);
            }
        });
    }

    private static String getVersionCode(Context context, String packageName) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
