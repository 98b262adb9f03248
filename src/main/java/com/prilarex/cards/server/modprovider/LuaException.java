package com.prilarex.cards.server.modprovider;

/**
 * Represents a problem when configuring or executing a lua game module
 */
public class LuaException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Wraps the underlying Lua error together with a message.
     */
    public LuaException(String string, Throwable thrwbl) {
        super(string, thrwbl);
    }
}
