/*
 * Requests for one deck: its definition, thumbnail, and cacheable downloads of its content and
 * per-asset images.
 */
package com.prilarex.cards.client;

import javax.ws.rs.client.Invocation;

public interface DeckClient {

    Invocation getDeck();

    CacheableRequest getDeckDlc();

    CacheableRequest getImage(String asset, int density);

    Invocation getThumbnail();
}
