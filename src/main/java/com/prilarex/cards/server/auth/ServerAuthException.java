/*
 * Checked exception for authentication failures, built from a message only.
 */
package com.prilarex.cards.server.auth;

public class ServerAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerAuthException(String message) {
        super(message);
    }

}
