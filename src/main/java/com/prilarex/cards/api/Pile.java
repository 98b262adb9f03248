/*
 * Contract for an identified, named, persistable pile of cards that has an owner. Cards are read
 * and changed by index, while offer and tryTake report whether cards may be moved in or taken out.
 * Each of those has a WithReason form that pairs the verdict with a message string.
 */
package com.prilarex.cards.api;

import com.google.common.base.Function;
import com.prilarex.cards.api.games.CardExpression;
import com.prilarex.cards.api.games.Player;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.HasId;
import com.prilarex.utils.name.HasName;

import java.util.List;
import java.util.UUID;

public interface Pile extends CardSource, Persistable, HasId, HasName {
    /**
     * Lets a collection of piles be mapped to their names with Guava transforms.
     */
    public static final Function<Pile, String> getName = new Function<Pile, String>() {
        @Override
        public String apply(Pile input) {
            return input.getName();
        }
    };

    void add(int index, Card card);
    void add(int index, Iterable<? extends Card> cards);

    @Override
    CardExpression expressionFor(int fromIndex, int toIndex);

    Card get(int index);

    List<? extends CardActionInfo> getExtendedActions(Player player);

    @Override
    UUID getId();

    @Override
    String getName();

    Player getOwner();

    List<Card> getView();

    boolean isEmpty();

    /**
     * Proposes moving cards from sourcePile (taken at sourceIndex) into this pile at destIndex; the
     * WithReason variant also returns an explanation.
     */
    boolean offer(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex);

    /**
     * Same check as offer; the Pair holds the verdict first and a message second.
     */
    Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex);

    Card remove(int index);

    @Override
    List<Card> remove(int fromIndex, int toIndex);

    void set(int index, Card card);

    int size();

    Iterable<? extends Card> toBacking(Iterable<? extends Card> cards);

    /**
     * Asks whether player may take the cards from startIndex up to, not including, afterEndIndex.
     */
    boolean tryTake(Player player, int startIndex, int afterEndIndex);

    /**
     * Same check as tryTake, returning the verdict together with a message in a Pair.
     */
    Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex);
}
