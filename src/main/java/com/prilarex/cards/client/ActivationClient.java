package com.prilarex.cards.client;

import com.prilarex.cards.rest.api.LicenseResponseDTO;

import javax.ws.rs.client.Invocation;

/**
 * Activation is two steps: fetch a nonce, then request a license using its validated response.
 */
public interface ActivationClient {
    /**
     * @return an invocation for getting a license nonce.
     */
    Invocation getNonce();

    /**
     * @param response the validated response from obtaining a nonce.
     * @return an invocation to fetch a license for this application.
     */
    Invocation license(LicenseResponseDTO response);
}
