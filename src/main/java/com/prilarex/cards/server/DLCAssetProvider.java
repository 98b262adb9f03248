package com.prilarex.cards.server;

import java.util.Properties;
import java.util.concurrent.locks.Lock;

/**
 * Describes an asset provider intended for providing resources which are suitable for delivery as DLC.
 *
 */
public interface DLCAssetProvider<T extends HasEntityTag> extends ResourceProvider {
    /**
     * Get an asset by name or <code>null</code> if it does not exist.
     *
     * @return  the asset or <code>null</code>.
     */
    T getAsset(String assetName);

    /**
     * Get a list of assets available from this provider, each with a unique name.
     *
     * @return  the list of assets
     */
    Iterable<? extends T> getAssets();

    /**
     * Get the write lock for this provider.  The lock should be acquired before updating
     * any assets in the provider.
     */
    Lock getWriteLock();

    /**
     * Builds one DTO from an asset's properties file and its name.
     */
    interface AssetDTOFactory<T> {
        T createDTO(Properties props, String name);
    }
}
