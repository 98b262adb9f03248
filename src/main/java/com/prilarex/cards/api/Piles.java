/*
 * Sorts a pile one card move at a time on an executor, sending each move to the game's operation
 * processor as a CardTransferOperation.
 */
package com.prilarex.cards.api;

import com.prilarex.cards.api.games.CardExpression;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Piles {
    public static <T extends Card> void sort(final UUID principalId, final Pile pile,
            final Game game,
            final Comparator<? super T> comparator,
            final ExecutorService executor, final boolean systemOperation) {
        // The task does one insertion-sort step and resubmits itself after each successful move,
        // so every run rescans from the start. firstMove lives on this one shared Runnable, so
        // only the first move carries the caller's systemOperation flag and later ones pass true.
        executor.submit(new Runnable() {
            boolean firstMove = true;

            @Override
            public void run() {
                T prevCard = null;
                int unsortedIndex = -1;
                int i;
                // Finds the first card that compares lower than the card before it; if there is
                // none, the pile is sorted and the task ends.
                for (i = 0; i < pile.size(); i++) {
                    T currentCard = (T) pile.get(i);
                    if (prevCard != null && comparator.compare(prevCard, currentCard) > 0) {
                        unsortedIndex = i;
                        break;
                    }
                    prevCard = currentCard;
                }
                if (-1 != unsortedIndex) {
                    T unsortedCard = (T) pile.get(unsortedIndex);
                    // Moves that card ahead of the first earlier card that compares greater, and
                    // one always exists because the card just before it already did. Example: [2,
                    // 5, 3] finds 3 at index 2 and moves it to index 1, giving [2, 3, 5]; the next
                    // run finds nothing.
                    for (i = 0; i < unsortedIndex; i++) {
                        T card = (T) pile.get(i);
                        if(comparator.compare(card, unsortedCard) > 0) {
                            int destIndex = i;
                            int sourceIndex = unsortedIndex;
                            CardExpression expr = pile.expressionFor(sourceIndex,sourceIndex+1);
                            try {
                                game.getOperationProcessor().performOperation(principalId, game,
                                        new CardTransferOperation(expr, pile, destIndex, false,
                                                firstMove ? systemOperation : true));
                                firstMove = false;
                                executor.submit(this);
                            } catch (OperationRejectedException ex) {
                                Logger.getLogger(Piles.class.getName()).log(Level.WARNING, "Unable to sort pile", ex);
                            }
                            break;
                        }
                    }
                }
            }
        });

    }
}
