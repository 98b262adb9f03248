/*
 * Sets an Accept header of application/xml on requests that declare no acceptable media types;
 * requests that already name any type pass through unchanged.
 */
package com.prilarex.cards.client.filters;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

public class CardsClientRequestFilter implements ClientRequestFilter {
    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        if (requestContext.getAcceptableMediaTypes().isEmpty()) {
            requestContext.getHeaders().putSingle("Accept", "application/xml");
        }
    }
}
