/*
 * Runs a licence check on a background worker whenever it receives the activate action or a null
 * intent, and announces a successful check to the rest of the app with a local broadcast. Each
 * check builds a server client against the configured server root, wraps it in a PrefsPolicy and a
 * SimpleLicenseValidatorFactory, and hands both to a LicenseChecker. The worker thread then waits
 * on a future that the checker's callback completes, so the intent is not finished until allow,
 * dontAllow or applicationError has run. Every checker created is kept so it can be released when
 * the service is destroyed.
 */
package com.prilarex.cards.app.activation;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.vending.licensing.AuthzResponse;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.SettableFuture;
import com.prilarex.android.util.compat.URICompat;
import com.prilarex.cards.app.ClientService;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.xml.bind.api.XmlBindException;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

public class ActivationService extends IntentService {
    public static final String ACTION_ACTIVATE = "com.prilarex.cards.activationService.activate";
    public static final String ACTION_ACTIVATE_RESPONSE = "com.prilarex.cards.activationService.activateResponse";
    public static final String EXTRA_ACTIVATION_SESSION_ID = "sessionId";
    public static final String EXTRA_ACTIVATION_SESSION_TOKEN = "sessionToken";

    private static final Logger log = Logger.getLogger(ActivationService.class.getName());
    /**
     * One entry per activate call; entries are never removed, and onDestroy releases each of them.
     */
    private List<LicenseChecker> checkers = Lists.newArrayList();

    public ActivationService() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Activation Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is treated the same as an explicit activate request; any other action is
        // ignored.
        if (intent == null) {
            activate();
        } else {
            String action = intent.getAction();
            switch (action) {
            case ACTION_ACTIVATE:
                activate();
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Each checker is released before the service itself is torn down.
        for (LicenseChecker checker : checkers) {
            checker.onDestroy();
        }
        super.onDestroy();
    }

    private void activate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The client talks to the cards-server path resolved against the configured remote root.
        URI baseUrl = URICompat.resolve(Prefs.getDefaultRemoteServerRootURI(prefs), "cards-server");
        try {
            CardsClient client = ClientService.get().createCardsClient(this, baseUrl.toString());
            PrefsPolicy prefsPolicy = new PrefsPolicy(this, client);
            LicenseChecker licenseChecker = new LicenseChecker(new SimpleLicenseValidatorFactory(this, client), this, prefsPolicy);
            checkers.add(licenseChecker);
            final SettableFuture<Boolean> result = SettableFuture.create();
            licenseChecker.checkAccess(new LicenseCheckerCallback() {
                @Override
                public void allow(Policy.ResponseCode rc, String token) {
                    Intent intent = new Intent(ACTION_ACTIVATE_RESPONSE);
                    // The session id and token are read back from preferences, where
                    // RemoteLicenseValidator stores them before it reports LICENSED; missing
                    // entries are sent as empty strings.
                    String sessionId = prefs.getString("session_id", "");
                    String sessionToken = prefs.getString("session_token", "");
                    log.log(Level.INFO, "Activation allowing access for session Id {0}", sessionId);
                    intent.putExtra(EXTRA_ACTIVATION_SESSION_ID, sessionId);
                    intent.putExtra(EXTRA_ACTIVATION_SESSION_TOKEN, sessionToken);
                    LocalBroadcastManager.getInstance(ActivationService.this).sendBroadcast(intent);

                    result.set(true);
                }

                @Override
                public void dontAllow(Policy.ResponseCode rc, AuthzResponse ar) {
                    log.log(Level.WARNING, "Activation failed responseCode {0}", rc);
                    result.set(false);
                }

                @Override
                public void applicationError(int errorCode) {
                    log.log(Level.WARNING, "Activation failed error code {0}", errorCode);
                    result.set(false);
                }
            });
            // Blocks this worker until one of the three callbacks sets the future; the Boolean
            // value is not used, only the wait matters.
            result.get();
        } catch (ParserConfigurationException | XmlBindException | InterruptedException | ExecutionException e) {
            Logger.getLogger(ActivationService.class.getName()).log(Level.WARNING, "Unable to initialise XML parsers", e);
        }
    }
}
