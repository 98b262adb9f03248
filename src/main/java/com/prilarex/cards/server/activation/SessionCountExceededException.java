package com.prilarex.cards.server.activation;

/**
 * This exception is thrown when the session count has been exceeded for this license
 */
public class SessionCountExceededException extends ActivationException {
    /**
     * Raised as an ActivationException subtype, so callers catching ActivationException also
     * receive it.
     */
    private static final long serialVersionUID = 1L;

    public SessionCountExceededException(String message) {
        super(message);
    }
}
