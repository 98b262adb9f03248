/*
 * Stands for the dealer as a pile that never holds cards: it reports the shared dealer id from
 * PileDTO, the name DEALER, no owner, size zero, an empty view and no extended actions. Every
 * other method declared here throws UnsupportedOperationException, including tryTake and offer,
 * which delegate to their reason-returning variants. The class keeps no fields, so all instances
 * behave the same.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.StateNo;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DealerPile implements Pile
{
    private static final long serialVersionUID = 1L;

    @Override
    public UUID getId()
    {
        // Every DealerPile returns this same constant, so a lookup by id cannot tell two instances
        // apart.
        return PileDTO.PILE_DEALER;
    }

    @Override
    public Player getOwner()
    {
        // The dealer has no Player, so callers reading the owner of an arbitrary pile must handle
        // null.
        return null;
    }

    @Override
    public String getName()
    {
        return "DEALER";
    }

    @Override
    public void add(int index, Card card)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void add(int index, Iterable<? extends Card> cards)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int size()
    {
        // Size zero, an empty view and isEmpty returning true agree with each other, so
        // size-bounded loops over this pile run no steps and never reach get.
        return 0;
    }

    @Override
    public Card get(int index)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void set(int index, Card card)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Card remove(int index)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Card> remove(int startIndex, int afterEndIndex)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean tryTake(Player player, int startIndex, int afterEndIndex)
    {
        // Unwraps only the boolean of the pair, so here it throws whenever tryTakeWithReason does.
        return tryTakeWithReason(player, startIndex, afterEndIndex).first;
    }

    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final boolean offer(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex)
    {
        // Being final, offering can only be changed in a subclass through offerWithReason, and the
        // reason string is always dropped here.
        return offerWithReason(cards, sourcePile, sourceIndex, destIndex).first;
    }

    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public CardExpression expressionFor(int startIndex, int afterEndIndex)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Card> getView()
    {
        // Collections.emptyList is immutable, so a caller cannot add cards through the view.
        return Collections.<Card>emptyList();
    }

    @Override
    public boolean isEmpty()
    {
        return true;
    }

    @Override
    public Iterable<? extends Card> toBacking(Iterable<? extends Card> cards)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public StateNo getSeqNo()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postDeserialize(DeserializationContext context)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<CardActionInfo> getExtendedActions(Player player)
    {
        // The player argument is not read, so every player, null included, gets the same empty
        // list.
        return Collections.emptyList();
    }

}
