/*
 * Builds cacheable requests for one asset's image, thumbnail and downloadable content below a
 * fixed target. Each method adds a sub-path and query parameters and passes the target to
 * CacheableRequestBuilder with the accepted media types. Every method except getThumbnail also
 * attaches the stored authorization header when one was supplied.
 */
package com.prilarex.cards.client.impl;

import com.prilarex.cards.client.AssetClient;
import com.prilarex.cards.client.CacheableRequest;

import javax.ws.rs.client.WebTarget;

public class AssetClientImpl implements AssetClient {
    private final WebTarget webTarget;
    private final String[] accepts;
    private final String authorization;

    /**
     * The target is root/path, and requests accept exactly one media type.
     */
    public AssetClientImpl(WebTarget rootTarget,
                           String authorization, String path, String accepts) {
        this.webTarget = rootTarget.path(path);
        this.accepts = new String[] { accepts };
        this.authorization = authorization;
    }

    /**
     * The target is parent/prefix/name; accepts may list several media types, and all of them are
     * passed to the request.
     */
    public AssetClientImpl(WebTarget parentTarget,
                           final String authorization,
                           String prefix,
                           String name,
                           String... accepts) {
        this.authorization = authorization;
        this.webTarget = parentTarget.path(prefix).path(name);
        this.accepts = accepts;
    }

    @Override
    public CacheableRequest getImage(int density) {
        // Example: density 2 gives a GET to .../image?density=2.
        CacheableRequestBuilder builder = new CacheableRequestBuilder(webTarget.path("image").
                queryParam("density", density)).mediaType(accepts);
        if (authorization != null) {
            builder = builder.authorization(authorization);
        }
        return builder.build();
    }

    /**
     * Thumbnails always ask for PNG and never carry the authorization header, whatever the
     * constructor was given.
     */
    @Override
    public CacheableRequest getThumbnail(int width, int height) {
        // Example: width 64 and height 48 give .../thumbnail?width=64&height=48.
        return new CacheableRequestBuilder(webTarget.path("thumbnail").
                queryParam("width", width).
                queryParam("height", height)).
                mediaType("image/png").
                build();
    }

    @Override
    public CacheableRequest getImageWithSuggestedDensity(int density) {
        // Same target as getImage, but the value is sent as suggestedDensity, e.g.
        // .../image?suggestedDensity=2.
        CacheableRequestBuilder builder = new CacheableRequestBuilder(webTarget.path("image").
                queryParam("suggestedDensity", density)).mediaType(accepts);
        if (authorization != null) {
            builder = builder.authorization(authorization);
        }
        return builder.build();
    }

    @Override
    public CacheableRequest getDlc() {
        // The download is the asset target itself, with no sub-path, and accepts only
        // application/zip.
        CacheableRequestBuilder builder = new CacheableRequestBuilder(webTarget).mediaType("application/zip");
        if (authorization != null) {
            builder = builder.authorization(authorization);
        }
        return builder.build();
    }
}
