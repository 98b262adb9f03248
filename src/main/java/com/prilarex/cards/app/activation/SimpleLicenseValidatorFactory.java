/*
 * Lets the LicenseChecker create validators that talk to the cards server. Each call builds a new
 * RemoteLicenseValidator that uses this factory's context and client, and takes the policy,
 * callback, package name and version code from the caller.
 */
package com.prilarex.cards.app.activation;

import android.content.Context;

import com.google.android.vending.licensing.AbstractLicenseValidator;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.LicenseValidatorFactory;
import com.google.android.vending.licensing.Policy;
import com.prilarex.cards.client.CardsClient;

public class SimpleLicenseValidatorFactory implements LicenseValidatorFactory {
    private final Context context;
    private final CardsClient client;

    public SimpleLicenseValidatorFactory(Context context, CardsClient client) {
        this.context = context;
        this.client = client;
    }

    @Override
    public AbstractLicenseValidator newValidator(Policy policy, LicenseCheckerCallback lcc, String packageName, String versionCode) {
        return new RemoteLicenseValidator(context, client, policy, lcc, packageName, versionCode);
    }
}
