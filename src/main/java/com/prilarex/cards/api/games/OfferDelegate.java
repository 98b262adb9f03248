package com.prilarex.cards.api.games;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Pile;
import com.prilarex.utils.Pair;

import java.io.Serializable;
import java.util.List;

public interface OfferDelegate extends Serializable {
    /**
     * Rejects every move and gives no message to show.
     */
    OfferDelegate ALWAYS_FALSE = new OfferDelegate() {
        private static final long serialVersionUID = 2564926353508361828L;

        @Override
        public Pair<Boolean, String> offer(Pile destPile,
                                           List<? extends Card> cards,
                                           Pile sourcePile,
                                           int index,
                                           int destinationOffset) {
            return Pair.of(false, null);
        }
    };
    /**
     * Accepts every move and gives no message to show.
     */
    OfferDelegate ALWAYS_TRUE = new OfferDelegate() {
        private static final long serialVersionUID = 1L;

        @Override
        public Pair<Boolean, String> offer(Pile destPile,
                                           List<? extends Card> cards,
                                           Pile sourcePile,
                                           int index,
                                           int destinationOffset) {
            return Pair.of(true, null);
        }
    };

    /**
     * Offer the specified cards to be moved from source to dest.
     * @return a Pair containing a boolean saying true or false, and a string message explaining the decision.
     * The string message is intended to be eventually seen by the client so may be used to provide a
     * description / render an error message.
     */
    Pair<Boolean, String> offer(Pile destPile, List<? extends Card> cards, Pile sourcePile, int topIndex, int destinationOffset);
}
