package com.prilarex.cards.api;

import com.prilarex.cards.api.games.CardExpression;

import java.util.List;

public interface CardSource extends OperationTarget {
    /**
     * Describes the cards from startIndex up to, not including, afterEndIndex.
     */
    public CardExpression expressionFor(int startIndex, int afterEndIndex);

    List<Card> remove(int startIndex, int afterEndIndex);
}
