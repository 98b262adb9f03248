/*
 * Reports whether the JVM system property cards.cheat equals "true" (ignoring case), reading it
 * again on each call.
 */
package com.prilarex.cards.impl;

public class CheatMode {
    public static boolean isCheatingEnabled() {
        return Boolean.getBoolean("cards.cheat");
    }
}
