/*
 * Supplies the Lua game providers this server can offer.
 */
package com.prilarex.cards.server.modprovider;

public interface ModProvider
{
    Iterable<LuaJGameProvider> getGameTypes();

}
