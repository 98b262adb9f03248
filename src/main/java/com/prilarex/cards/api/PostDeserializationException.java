/*
 * Checked IOException thrown from Persistable.postDeserialize when restoring state fails, carrying
 * a message and optionally a cause.
 */
package com.prilarex.cards.api;

import java.io.IOException;

public class PostDeserializationException extends IOException {
    private static final long serialVersionUID = 1L;
    public PostDeserializationException(String message) {
        super(message);
    }

    public PostDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
