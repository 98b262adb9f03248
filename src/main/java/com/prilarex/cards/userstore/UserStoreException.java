/*
 * Signals a failed user-store operation, with or without a message; it takes no cause.
 */
package com.prilarex.cards.userstore;

/**
 * Checked exception for failures in a UserStore.
 */
public class UserStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserStoreException() {
    }

    public UserStoreException(String message) {
        super(message);
    }
}
