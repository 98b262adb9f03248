/*
 * Checked exception with message and cause, thrown when CardsClient.connect cannot build its
 * websocket URI.
 */
package com.prilarex.cards.client;

public class ClientException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ClientException(String message, Throwable t) {
        super(message, t);
    }
}
