package com.prilarex.cards.client;

/**
 * Builds a cacheable request for fetching one of the assets supported.
 */
public interface AssetClient {
    /**
     * Builds a cacheable image request at the given density.
     */
    CacheableRequest getImage(int density);

    /**
     * Builds a cacheable image request which names the given density as the suggested density.
     */
    CacheableRequest getImageWithSuggestedDensity(int density);

    /**
     * Builds a cacheable get request for the DLC available.
     */
    CacheableRequest getDlc();

    /**
     * Builds a thumbnail request for the given width and height.
     */
    CacheableRequest getThumbnail(int width, int height);
}
