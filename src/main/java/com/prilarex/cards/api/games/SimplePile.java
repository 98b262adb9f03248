/*
 * Stores an ordered list of cards along with a name, id, owner and sequence number, and supports
 * indexed add, get, remove and set, plus a read-only view. Its permission hooks refuse everything
 * by default: tryTakeWithReason and offerImpl both return false. The final tryTake, offer and
 * offerWithReason wrap these hooks, so subclasses override only the hooks. offerWithReason first
 * refuses a move within the same pile whose destination would lie past the end once the moved
 * cards are taken out, and only then asks offerImpl.
 */
package com.prilarex.cards.api.games;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.Persistable;
import com.prilarex.cards.api.Pile;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.StateNo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

class SimplePile implements Persistable, Pile {
    private static final long serialVersionUID = 1L;
    /**
     * This list is the only card storage; every read and write below goes to it directly.
     */
    private final List<Card> cards = new ArrayList<>();
    private final String name;
    private final UUID id;
    private final Player owner;
    /**
     * A new StateNo unless a starting one is passed to the second constructor.
     */
    private final StateNo seqNo;

    public SimplePile(String name, Player owner, UUID id) {
        this.name = name;
        this.id = id;
        this.owner = owner;
        this.seqNo = new StateNo();
    }

    public SimplePile(String name, Player owner, UUID id, StateNo initialStateNo) {
        this.name = name;
        this.id = id;
        this.owner = owner;
        this.seqNo = initialStateNo;
    }

    public SimplePile(String name, Player owner) {
        // The id is a fresh random UUID, so two piles made this way never share one by design.
        this(name, owner, UUID.randomUUID());
    }

    @Override
    public void postDeserialize(DeserializationContext context) {

    }

    @Override
    public Player getOwner() {
        return owner;
    }

    public void add(int index, Card card) {
        cards.add(index, card);
    }

    /**
     * Inserts in iteration order at consecutive positions: adding [A,B] at 1 to [X,Y] gives
     * [X,A,B,Y].
     */
    public void add(int index, Iterable<? extends Card> cardsToAdd) {
        for (Card c : cardsToAdd)
            cards.add(index++, c);
    }

    public Card get(int index) {
        return cards.get(index);
    }

    public Card remove(int index) {
        return cards.remove(index);
    }

    /**
     * Each removal shifts later cards left, so the loop keeps removing at startIndex; from
     * [A,B,C,D], remove(1,3) takes B then C, returns [B,C] and leaves [A,D]. If afterEndIndex is
     * not above startIndex, it returns an empty list.
     */
    public List<Card> remove(int startIndex, int afterEndIndex) {
        List<Card> removed = Lists.newArrayList();
        for (int i = startIndex; i < afterEndIndex; i++)
            removed.add(cards.remove(startIndex));
        return removed;
    }

    @Override
    public void set(int index, Card card) {
        cards.set(index, card);
    }

    public int size() {
        return cards.size();
    }

    @Override
    public CardExpression expressionFor(int startIndex, int afterEndIndex) {
        return new CardExpression.Builder().withSourcePile(this).withStartIndex(startIndex)
                .withAfterEndIndex(afterEndIndex).build();
    }

    @Override
    public String getName() {
        return name;
    }

    public List<Card> getView() {
        // The wrapper blocks writes but shows later changes to the pile, because unmodifiableList
        // does not copy.
        return Collections.unmodifiableList(cards);
    }

    @Override
    public boolean isEmpty() {
        return cards.isEmpty();
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public StateNo getSeqNo() {
        return seqNo;
    }

    @Override
    public Iterable<? extends Card> toBacking(Iterable<? extends Card> cards) {
        // Identity mapping; subclasses such as the hand override it to normalise cards.
        return cards;
    }

    @Override
    public final boolean tryTake(Player player, int startIndex, int afterEndIndex) {
        // The reason string from tryTakeWithReason is dropped.
        return tryTakeWithReason(player, startIndex, afterEndIndex).first;
    }

    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex) {
        return Pair.of(false, null);
    }

    @Override
    public final boolean offer(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        return offerWithReason(cards, sourcePile, sourceIndex, destIndex).first;
    }

    @Override
    public final Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex,
                                                       int destIndex) {
        // Within the same pile, moving 2 of 5 cards leaves 3, so destIndex 4 is refused here while
        // destIndex 3 goes on to offerImpl.
        return getId().equals(sourcePile.getId()) && destIndex > size() - cards.size() ? Pair.of(false, null)
                : offerImpl(cards, sourcePile, sourceIndex, destIndex);
    }

    /**
     * Allows subclasses to modify behaviour. This method may be called with the source and destination pile
     * being the same.
     */
    protected Pair<Boolean, String> offerImpl(List<? extends Card> cards, Pile sourcePile, int sourceIndex,
                                              int destIndex) {
        return Pair.of(false, null);
    }

    @Override
    public List<? extends CardActionInfo> getExtendedActions(Player player) {
        return Collections.emptyList();
    }
}
