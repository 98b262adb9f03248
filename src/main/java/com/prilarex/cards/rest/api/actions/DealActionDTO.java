/*
 * Adds a cards-to-deal count to ActionDTO, with ALL_CARDS (-1) defined as a special count.
 */
package com.prilarex.cards.rest.api.actions;

public class DealActionDTO extends ActionDTO
{
    public static final int ALL_CARDS = -1;

    private int cardsToDeal;

    public int getCardsToDeal()
    {
        return cardsToDeal;
    }

    public void setCardsToDeal(int cardsToDeal)
    {
        this.cardsToDeal = cardsToDeal;
    }
}
