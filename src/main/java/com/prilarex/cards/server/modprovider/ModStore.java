/*
 * Lists mod names and creates a game provider for a named mod.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Optional;

public interface ModStore
{
    Iterable<String> getMods();
    Optional<LuaJGameProvider> createGameProvider(String modName);

}
