/*
 * Performs the licence validation steps against the cards server. It fetches a numeric nonce, and
 * later sends the signed licence data and signature to the server to exchange them for a session
 * token. Both calls complete through SimpleMainThreadCallback, and each outcome is reported back
 * through the inherited handleResponse or handleInvalidResponse. On success it writes the session
 * id, token, expiry, licence id, account category and validation time into the default shared
 * preferences, where PrefsPolicy and ActivationService read them.
 */
package com.prilarex.cards.app.activation;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.vending.licensing.AbstractLicenseValidator;
import com.google.android.vending.licensing.AuthzResponse;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.common.base.Strings;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.rest.api.ActivationTokenDTO;
import com.prilarex.cards.rest.api.LicenseResponseDTO;
import com.prilarex.cards.server.activation.ResponseData;
import com.prilarex.utils.Callback;

import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class RemoteLicenseValidator extends AbstractLicenseValidator {
    private static final Logger log = Logger.getLogger(RemoteLicenseValidator.class.getName());
    private final Context context;
    private final CardsClient client;

    public RemoteLicenseValidator(Context context, CardsClient client, Policy policy, LicenseCheckerCallback callback, String packageName, String versionCode) {
        super(policy, callback, packageName, versionCode);
        this.context = context;
        this.client = client;
    }

    @Override
    protected void getNonce(final Callback<Integer> callback) {
        log.log(Level.INFO, "Requesting nonce");
        client.getActivationClient().getNonce().submit(new SimpleMainThreadCallback<String>(context) {
            @Override
            protected void completedImpl(String nonce) {
                log.log(Level.INFO, "Received nonce {0}", nonce);
                // The nonce arrives as text and is parsed as a decimal integer before it is handed
                // on.
                callback.call(Integer.valueOf(nonce));
            }

            @Override protected void failedImpl(Throwable throwable) {
                super.failedImpl(throwable);
                // Without a nonce there is no check: access is refused until it is asked again.
                handleResponse(Policy.ResponseCode.RETRY, new AuthzResponse(4, null, null, null));
            }
        });
    }

    @Override
    protected void fetchAccessToken(int responseCode, final String signedData, final String signature) {
        final LicenseResponseDTO request = new LicenseResponseDTO();
        String session = PreferenceManager.getDefaultSharedPreferences(context).getString("session_id", null);
        // An existing session id is sent along with the licence data; a missing or empty
        // preference sends null. A stored value that is not a UUID makes UUID.fromString throw.
        request.setSessionId(!Strings.isNullOrEmpty(session)
                ? UUID.fromString(session)
                : null);
        request.setSignedData(signedData);
        request.setSignature(signature);
        // Parsed here only to take the user id that is later stored as licence_id; no signature
        // check happens in this class.
        final ResponseData unvalidatedResponse = ResponseData.parse(signedData);
        log.log(Level.INFO, "Requesting token, responseCode = {0}, signedData = {1}", new Object[]{responseCode, signedData});
        client.getActivationClient().license(request).submit(new SimpleMainThreadCallback<ActivationTokenDTO>(context) {
            @Override
            protected void completedImpl(ActivationTokenDTO dto) {
                log.log(Level.INFO, "Successfully validated token");
                // Preferences are written before handleResponse, so code reacting to LICENSED
                // already sees the new session; apply updates the in-memory values at once and
                // writes to disk later.
                PreferenceManager.getDefaultSharedPreferences(RemoteLicenseValidator.this.context).edit()
                        .putString("session_id", dto.getSessionId().toString())
                        .putString("session_token", dto.getToken())
                        .putString("licence_id", unvalidatedResponse.userId)
                        .putLong("session_token_expiry", dto.getExpiryTimestampMs())
                        .putLong("session_token_last_validation", new Date().getTime())
                        .putString("account_category", dto.getAccountCategory())
                        .apply();
                AuthzResponse response = new AuthzResponse(0, dto.getSessionId().toString(), dto.getToken(), new Date(dto.getExpiryTimestampMs()));
                handleResponse(Policy.ResponseCode.LICENSED, response);
            }

            @Override protected void failedImpl(Throwable throwable) {
                super.failedImpl(throwable);
                if (throwable instanceof WebApplicationException) {
                    WebApplicationException wae = (WebApplicationException) throwable;
                    // A 400 answer is reported as an invalid response; any other HTTP error is
                    // reported as RETRY with no session data.
                    if (wae.getResponse().getStatus() == Response.Status.BAD_REQUEST.getStatusCode()) {
                        handleInvalidResponse();
                    } else {
                        // TODO handle this better?
                        AuthzResponse response = new AuthzResponse(4, null, null, null);
                        handleResponse(Policy.ResponseCode.RETRY, response);
                    }
                }
            }
        });
    }
}
