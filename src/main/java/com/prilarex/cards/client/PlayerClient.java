/*
 * Requests for one player's colour and image, each an Invocation the caller runs.
 */
package com.prilarex.cards.client;

import java.net.URI;

import javax.ws.rs.client.Invocation;

public interface PlayerClient {
    Invocation getColour();

    Invocation getImage(URI uri);

    Invocation setColour(int imgIndex);
}
