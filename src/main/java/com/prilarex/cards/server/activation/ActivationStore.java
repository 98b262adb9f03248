/*
 * Declares the license activation backend. It is set up from properties and torn down with
 * dispose. Per user id it supplies nonces, checks tokens, activates licenses and returns license
 * ids, failing with ActivationException.
 */
package com.prilarex.cards.server.activation;

import com.google.common.base.Optional;
import com.prilarex.cards.rest.api.ActivationTokenDTO;

import java.util.Properties;
import java.util.UUID;

public interface ActivationStore {
    void initialise(Properties properties);
    void dispose();
    int generateNonce();
    boolean isTokenValid(UUID userId, String token) throws ActivationException;
    ActivationTokenDTO activateLicense(UUID userId, String licenseKey, String nonce) throws ActivationException;
    Optional<String> licenseId(UUID userId) throws ActivationException;
}
