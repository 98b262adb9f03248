/*
 * An ActivationException subtype that only carries a message string.
 */
package com.prilarex.cards.server.activation;

public class InvalidLicenseException extends ActivationException {
    private static final long serialVersionUID = 1L;

    public InvalidLicenseException(String message) {
        super(message);
    }
}
