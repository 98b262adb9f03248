package com.prilarex.cards.server;

/**
 * Maps a resource path under the webapp to a DLC provider; callers must handle a null result.
 */
public interface DLCAssetProviderFactory {
    /**
     * @param relativeResourcePath the relative path containing resources to be exposed as DLC
     * @param <T> the type to use for DTOs.
     * @return a provider for the given path - or null if the path was not available or invalid.
     */
    <T extends HasEntityTag> DLCAssetProvider<T> getProvider(String relativeResourcePath);
}
