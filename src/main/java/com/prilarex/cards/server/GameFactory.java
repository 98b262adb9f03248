/*
 * Looks up game providers by type name and creates games from them, using the supplied class
 * loader to discover providers.
 */
package com.prilarex.cards.server;

import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.api.games.GameProvider;

public interface GameFactory {
    GameProvider getProvider(ClassLoader loader, String gameType);
    Game createGame(ClassLoader loader,
                    GameContext context,
                    String gameType);
    Iterable<GameProvider> getGames(ClassLoader loader);
}
