package com.prilarex.cards.api;

import com.prilarex.cards.api.games.CardExpression;

import java.util.List;

public interface CardSource extends OperationTarget {
    /**
     * Describes the cards from start, covering size cards.
     */
    public CardExpression expressionFor(int start, int size);

    List<Card> remove(int start, int size);
}
