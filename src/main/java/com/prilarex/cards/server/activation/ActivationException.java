/*
 * Carries only a message, with no cause, so a failure is reported by its text alone.
 */
package com.prilarex.cards.server.activation;

/**
 * Checked base exception for licence activation failures in an ActivationStore.
 */
public class ActivationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ActivationException(String message) {
        super(message);
    }
}
