package com.prilarex.cards.impl.games.canasta;

import com.prilarex.cards.api.Card;

import java.util.List;

/**
 * Implemented by states that track melds, such as the one MeldPile uses for the frozen discard
 * check.
 */
public interface MeldingState
{
    /**
     * Gets a list of cards melded this turn.
     */
    List<Card> getMeldCardsPlacedThisTurn();
}
