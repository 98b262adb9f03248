/*
 * Hands out one cached DLC asset provider per sub-path, held in a concurrent map. Only
 * "/cardbacks" is recognised, and it gets a filesystem provider built with the card back DTO
 * factory. Any other sub-path returns null and nothing is cached for it.
 */
package com.prilarex.cards.app.dlc;

import com.prilarex.cards.server.CardBackService;
import com.prilarex.cards.server.DLCAssetProvider;
import com.prilarex.cards.server.DLCAssetProviderFactory;
import com.prilarex.cards.server.HasEntityTag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidDLCAssetProviderFactory implements DLCAssetProviderFactory {
    private final Map<String, DLCAssetProvider> providers = new ConcurrentHashMap<>();

    @Override
    public <T extends HasEntityTag> DLCAssetProvider<T> getProvider(String subPath) {
        DLCAssetProvider<T> provider = providers.get(subPath);
        if (provider == null) {
            switch (subPath) {
                case "/cardbacks":
                    provider = new FilesystemDLCAssetProvider(CardBackService.getDTOFactory(), subPath);
                    // The provider is cached only after it is built, so calls that miss the cache
                    // at the same moment may each create one, and the last put is the one kept.
                    providers.put(subPath, provider);
                    break;
            }
        }
        return provider;
    }
}
