/*
 * Resolves game type names to GameProvider instances. Built-in providers are discovered through
 * java.util.ServiceLoader, and any game types from a registered ModProvider are appended after
 * them. createGame delegates to the first provider whose name equals the requested type.
 */
package com.prilarex.cards.server;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.GameProvider;
import com.prilarex.cards.server.modprovider.ModProvider;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.util.List;
import java.util.ServiceLoader;

public class DefaultGameFactory implements GameFactory {
    /**
     * Created on the first call and reused afterwards; the class loader passed on later calls has
     * no effect.
     */
    private static ServiceLoader<GameProvider> serviceLoader;

    private static synchronized ServiceLoader<GameProvider> serviceLoader(ClassLoader loader) {
        if (serviceLoader == null) {
            serviceLoader = ServiceLoader.load(GameProvider.class, loader);
        }
        return serviceLoader;
    }

    private static synchronized List<GameProvider> builtInProviders(ClassLoader loader) {
        // Copies the loader's iteration into a new list on each call. ServiceLoader caches the
        // providers it has instantiated, so repeated calls yield the same instances.
        return Lists.newArrayList(serviceLoader(loader));
    }

    @Override
    public GameProvider getProvider(ClassLoader loader, String gameType) {
        // Built-ins come first, so a built-in provider shadows a mod provider with the same name.
        // An unknown name throws IllegalArgumentException rather than returning null.
        for (GameProvider provider: getGames(loader)) {
            if (gameType.equals(provider.getName())) {
                return provider;
            }
        }
        throw new IllegalArgumentException("Unknown game " + gameType);
    }

    @Override
    public Game createGame(ClassLoader loader,
                                   GameContext context,
                                   String gameType) {
        return getProvider(loader, gameType).createGame(context);
    }

    @Override
    public Iterable<GameProvider> getGames(ClassLoader loader) {
        // A ModProvider is optional; without one, only built-in providers are offered.
        ModProvider modProvider = ServiceRegistry.get().getService(ModProvider.class);
        return modProvider != null ?
                Iterables.concat(builtInProviders(loader), modProvider.getGameTypes()) :
                builtInProviders(loader);
    }
}
