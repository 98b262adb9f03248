/*
 * Unchecked ProcessingException keeping the HTTP status of a rejected response, thrown by
 * CardsClient.start and newGame so callers can read which status came back.
 */
package com.prilarex.cards.client;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Response;

public class ResponseStatusException extends ProcessingException
{
    private final Response.StatusType statusInfo;

    public ResponseStatusException(Response.StatusType info, String message)
    {
        super(message);
        this.statusInfo = info;
    }

    public Response.StatusType getStatusInfo()
    {
        return statusInfo;
    }
}
