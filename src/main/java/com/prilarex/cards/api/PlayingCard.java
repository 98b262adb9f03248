/*
 * A card that has a rank and a suit, both taken from the REST enums.
 */
package com.prilarex.cards.api;

import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;

public interface PlayingCard extends Card {
    public Rank getRank();
    public Suit getSuit();
}
