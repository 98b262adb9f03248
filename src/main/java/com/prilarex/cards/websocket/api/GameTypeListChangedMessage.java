package com.prilarex.cards.websocket.api;

/**
 * Sent by the webservice when the list of available game types has changed and a new one should be downloaded.
 */
public class GameTypeListChangedMessage implements CardsMessage {
}
