/*
 * Describes a run of cards in a pile or hand: the source id, a start index and an index one past
 * the end, the source's sequence number, flip and reverse flags, and optionally the exact cards
 * expected there. take removes that run from the game and checks it against the expected cards.
 * The flip and reverse flags are only carried for callers, which apply them themselves. Instances
 * are made only through the Builder.
 */
package com.prilarex.cards.api.games;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardSource;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public final class CardExpression implements Serializable {
    private static final long serialVersionUID = 1L;
    public final UUID sourceId;
    public final int startIndex;
    public final int afterEndIndex;
    public final String initialStateNo;
    public final boolean flip;
    public final boolean reverse;
    // If this is non-null, then only transfer these cards from the source. When
    // the transfer actually happens, the actual cards must be the same or an
    // exception is thrown.
    private final List<Card> cards;

    private CardExpression(UUID sourceId,
                           int startIndex,
                           int afterEndIndex,
                           String initialStateNo,
                           boolean flip, boolean reverse, Iterable<? extends Card> cards) {
        this.sourceId = sourceId;
        this.startIndex = startIndex;
        this.afterEndIndex = afterEndIndex;
        this.initialStateNo = initialStateNo;
        this.flip = flip;
        this.reverse = reverse;
        // A null list means whatever cards lie in the range are accepted.
        this.cards = cards != null ? Lists.newArrayList(cards) : null;
        // The expected list must match the range length; start 2 and afterEnd 5 need exactly 3
        // cards, otherwise construction fails.
        if (this.cards != null && this.cards.size() != (afterEndIndex - startIndex)) {
            throw new IllegalArgumentException("cards list not equal to removed range size");
        }
    }

    /**
     * Remove the cards described by this expression from the source pile or hand.
     * @param game the game holding the pile or hand to remove from
     * @return the removed cards.
     */
    public List<Card> take(Game game) {
        CardSource pile = game.getPileOrHand(sourceId);
        // Removal happens first; the loop below then compares the removed cards with the expected
        // ones position by position.
        List<Card> removed = pile.remove(startIndex, afterEndIndex);
        if (cards != null) {
            // Make sure all the cards are the same
            for (int i = 0; i < removed.size(); i++) {
                // Both sides are compared in face-up form, so a card that differs only in facing
                // still matches.
                if (!Cards.faceUp(removed.get(i)).equals(Cards.faceUp(cards.get(i)))) {
                    throw new IllegalStateException("CardExpression cards are different to removed cards.");
                }
            }
            // On a match the expected cards are returned in place of the removed ones, so the
            // caller gets the list as given, including its facing.
            removed = cards;
        }
        return removed;
    }

    public static class Builder {
        /**
         * Defaults describe one card at index 0 of a fresh random id with no state number;
         * withSourcePile sets both the id and the state number together.
         */
        private UUID sourceId = UUID.randomUUID();
        private int startIndex = 0;
        private int afterEndIndex = 1;
        private String initialStateNo;
        private boolean flip = false;
        private boolean reverse = false;
        private Iterable<? extends Card> cards;

        public Builder withSourcePile(Pile pile) {
            sourceId = pile.getId();
            initialStateNo = pile.getSeqNo().toString();
            return this;
        }

        public Builder withSourceId(UUID id) {
            sourceId = id;
            return this;
        }

        public Builder withStartIndex(int i) {
            startIndex = i;
            return this;
        }

        public Builder withAfterEndIndex(int i) {
            afterEndIndex = i;
            return this;
        }

        public Builder withFlip(boolean flip) {
            this.flip = flip;
            return this;
        }

        public Builder withReverse(boolean reverse) {
            this.reverse = reverse;
            return this;
        }

        public Builder withInitialStateNo(String initialStateNo) {
            this.initialStateNo = initialStateNo;
            return this;
        }

        public Builder withCards(Iterable<? extends Card> cards) {
            this.cards = cards;
            return this;
        }

        /**
         * Takes only the other expression's expected-cards list, which may be null; the
         * constructor copies it when build is called.
         */
        public Builder withCards(CardExpression expr) {
            this.cards = expr.cards;
            return this;
        }

        public CardExpression build() {
            return new CardExpression(sourceId, startIndex, afterEndIndex, initialStateNo, flip, reverse, cards);
        }
    }
}
