/*
 * Deque-backed pack whose head is the top card: deal pops the head, cut splits off the lower part
 * of the pack, and shuffle and sort first drain the deque into a list and then refill it. The sort
 * comparator must be null or Serializable, because it is a field of a serializable deque. Each
 * pack starts face down and reports the same dealer pile id.
 */
package com.prilarex.cards.impl;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.PackTooSmallException;
import com.prilarex.cards.api.games.CardExpression;
import com.prilarex.cards.api.games.RandomProvider;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.utils.serviceregistry.ServiceRegistry;
import com.prilarex.utils.state.StateNo;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class PackImpl<T extends Card> extends ArrayDeque<T> implements Pack<T> {
    private static final long serialVersionUID = 1L;
    private final StateNo seqNo = new StateNo();
    private final Comparator<? super T> comparator;
    private final boolean isFaceDown;

    public PackImpl(Iterable<T> cards, Comparator<? super T> comparator) {
        // Serialization writes the comparator field along with the pack, so a comparator that is
        // not Serializable is rejected here; null is allowed.
        if (comparator != null && !(comparator instanceof Serializable)) {
            throw new IllegalArgumentException();
        }
        this.comparator = comparator;
        isFaceDown = true;
        for (T card : cards) {
            // addLast keeps the input order, so the first card of the iterable ends up at the head
            // and is dealt first.
            addLast(card);
        }
    }

    PackImpl(Comparator<? super T> comparator) {
        this(Collections.emptyList(), comparator);
    }

    @Override
    public UUID getId() {
        return PileDTO.PILE_DEALER;
    }

    @Override
    public StateNo getSeqNo() {
        return seqNo;
    }

    @Override
    public void shuffle() {
        // Draining first hands Cards.shuffled every card and leaves the pack empty for addAll to
        // refill; the RandomProvider is fetched from the service registry on each call.
        addAll(Cards.shuffled(ServiceRegistry.get().getService(RandomProvider.class), moveToList()));
    }

    @Override
    public void sort() {
        final List<T> list = moveToList();
        // A null comparator makes Collections.sort use natural ordering; refilling with addLast
        // puts the lowest card at the head, so it is dealt first.
        Collections.sort(list, comparator);
        for (T card : list) {
            addLast(card);
        }
    }

    @Override
    public T deal() {
        // On an empty pack, pop throws NoSuchElementException instead of returning null.
        final T card = pop();
        return card;
    }

    @Override
    public boolean isFaceDown() {
        return isFaceDown;
    }

    @Override
    public Pack<T> cut() throws PackTooSmallException {
        // A pack of zero or one card cannot be split.
        if (size() <= 1) {
            throw new PackTooSmallException();
        }
        // The index falls between 1 and size-2; e.g. with 10 cards, Math.random() times 8 floors
        // to 0-7, so the index is 1-8 and between 9 and 2 cards move, leaving at least one behind.
        final int index = (int)(Math.random() * (size() - 2)) + 1;
        Pack<T> bottomOfCut = new PackImpl<>(comparator);
        while (size() > index) {
            // Cards leave from the tail and are pushed onto the new pack's head, which keeps their
            // order from top to bottom.
            bottomOfCut.push(removeLast());
        }
        return bottomOfCut;
    }

    private List<T> moveToList() {
        final List<T> list = new ArrayList<>();
        while (!isEmpty()) {
            // pop takes cards from the head, so the list holds them top first.
            list.add(pop());
        }
        return list;
    }

    @Override
    public CardExpression expressionFor(int startIndex, int afterEndIndex) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Card> remove(int startIndex, int afterEndIndex) {
        // Positions count from the head, with startIndex inclusive and afterEndIndex exclusive;
        // e.g. remove(1, 3) on A B C D returns B C and leaves A D, and bounds outside the pack
        // simply remove fewer cards or none.
        final List<Card> removed = Lists.newArrayList();
        final List<T> retained = Lists.newArrayList();
        int i = 0;
        while (!isEmpty()) {
            final T c = remove();
            if (i >= startIndex && i < afterEndIndex) {
                removed.add(c);
            } else {
                retained.add(c);
            }
            ++i;
        }
        // addAll appends the retained cards in their original order, so they keep their positions
        // relative to each other.
        addAll(retained);
        return removed;
    }
}
