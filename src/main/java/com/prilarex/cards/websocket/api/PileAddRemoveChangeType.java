/*
 * Tells whether a PileAddRemovedMessage reports a pile being added or removed.
 */
package com.prilarex.cards.websocket.api;

public enum PileAddRemoveChangeType
{
    PILE_ADDED,
    PILE_REMOVED
}
