package com.prilarex.cards.client;

/**
 * Builds a cacheable request for fetching one of the assets supported.
 */
public interface AssetClient {
    /**
     * Builds a cacheable image request for ID imageId.
     */
    CacheableRequest getImage(int imageId);

    /**
     * Builds a cacheable image request which includes the suggested density for ID imageId.
     */
    CacheableRequest getImageWithSuggestedDensity(int imageId);

    /**
     * Builds a cacheable get request for the DLC available.
     */
    CacheableRequest getDlc();

    /**
     * The minDensity argument bounds the density of the thumbnail requested for the given id.
     */
    CacheableRequest getThumbnail(int id, int minDensity);
}
