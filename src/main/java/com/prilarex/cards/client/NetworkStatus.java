/*
 * Connection states, reported by GameClient.getNetworkStatus and carried by
 * ConnectionStatusMessage.
 */
package com.prilarex.cards.client;

public enum NetworkStatus {
    DISCONNECTED,
    WAITING,
    NORMAL,
    GAME_TERMINATED,
}
