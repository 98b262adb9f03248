/*
 * Tells what a PileChangedMessage reports: a general change, or a card added, removed or
 * transferred.
 */
package com.prilarex.cards.websocket.api;

public enum PileChangeType
{
    CHANGE,
    CARD_ADDED,
    CARD_REMOVED,
    CARD_TRANSFERRED
}
