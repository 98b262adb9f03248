package com.prilarex.cards.websocket.api;

/**
 * Base type for all WebSocket messages used by the Cards server.
 */
public interface CardsMessage
{
}
