/*
 * Builds requests for one deck under decks/<deckName> on the web-app target. Only getDeck and
 * getDeckDlc add the Authorization header; image and thumbnail requests go without it.
 */
package com.prilarex.cards.client;

import com.google.common.base.Optional;
import com.prilarex.cards.client.impl.CacheableRequestBuilder;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;

class DeckClientImpl implements DeckClient {
    /**
     * PNG and WebP with equal preference, leaving the choice to the server.
     */
    private static final String[] ACCEPTS = {"image/png", "image/webp"};
    private final WebTarget target;
    private final Optional<String> authorization;

    public DeckClientImpl(WebTarget target, String deckName, Optional<String> authorization) {
        this.target = target.path("decks").path(deckName);
        this.authorization = authorization;
    }

    @Override
    public Invocation getDeck() {
        Invocation.Builder request = target.request();
        if ( authorization.isPresent() ) {
            request.header(HttpHeaders.AUTHORIZATION, authorization.get());
        }
        return request.buildGet();
    }

    @Override
    public CacheableRequest getImage(String assetName, int density) {
        // E.g. asset "ace" at density 2 gives decks/<deck>/ace/image?density=2; resolveTemplate
        // encodes any slash in the asset name.
        return new CacheableRequestBuilder(target
                .path("{assetName}/image")
            .resolveTemplate("assetName", assetName)
            .queryParam("density", density))
                .mediaType(ACCEPTS)
                .build();
    }

    @Override
    public Invocation getThumbnail() {
        return target.path("thumbnail").request(ACCEPTS).buildGet();
    }

    @Override
    public CacheableRequest getDeckDlc() {
        // The deck's own URL, asking for a zip.
        CacheableRequestBuilder builder = new CacheableRequestBuilder(target)
                .mediaType("application/zip");
        if ( authorization.isPresent() ) {
            builder = builder.authorization(authorization.get());
        }
        return builder.build();
    }
}
