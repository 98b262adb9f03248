/*
 * Names of the decks and cards tables, which the helper drops.
 */
package com.prilarex.cards.app.db;

public interface DecksContract {
    String TABLE_NAME_DECKS = "decks";
    String TABLE_NAME_CARDS = "cards";
}
