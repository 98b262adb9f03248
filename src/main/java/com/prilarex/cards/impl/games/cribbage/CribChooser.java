/*
 * Chooses which of the given cards a hand sends to the crib.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.PlayingCard;

import java.util.List;

public interface CribChooser
{
    List<PlayingCard> chooseCrib(Iterable<Card> cards);
}
