/*
 * Marker type for jokers; it adds nothing to Card.
 */
package com.prilarex.cards.api;

public interface Joker extends Card {
}
