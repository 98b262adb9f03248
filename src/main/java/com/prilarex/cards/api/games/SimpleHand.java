/*
 * Models a player's hand as a list-backed pile whose take and offer rules depend on its owner and
 * on a revealed flag. Only the owner may take a non-empty contiguous range. Moves within the hand
 * are accepted when every moved card is face up; any other offer goes to an optional delegate, or
 * is refused when there is none. Cards mapped into the hand lose their offset and rotation and are
 * turned face up or face down to match the revealed flag. Revealing sends one flip transfer per
 * face-down card through the game's operation processor; hiding is allowed only while the hand is
 * empty.
 */
package com.prilarex.cards.api.games;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.UUID;

public class SimpleHand extends SimplePile implements MutableHand
{
    private static final long serialVersionUID = 1L;
    /**
     * Functions.compose(g, f) applies f first, so each card goes through withoutRotation, then
     * withoutOffset, then faceUp (or faceDown for the hidden variant below).
     */
    private static final Function<Card, Card> toBackingRevealed =
        Functions.compose(Functions.compose(Cards.faceUp, Cards.withoutOffset), Cards.withoutRotation);
    private static final Function<Card, Card> toBackingHidden =
        Functions.compose(Functions.compose(Cards.faceDown, Cards.withoutOffset), Cards.withoutRotation);
    private OfferDelegate offerDelegate;
    private boolean revealed;
    private boolean isPrivate = true;

    public SimpleHand(Player owner)
    {
        super("Hand", owner);
        init();
    }

    private void init()
    {
        this.revealed = true;
    }

    /**
     * init runs before defaultReadObject, so a revealed value stored in the stream overwrites the
     * default of true.
     */
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
    {
        init();
        is.defaultReadObject();
    }

    @Override
    public Iterable<? extends Card> toBacking(Iterable<? extends Card> cards)
    {
        // Iterables.transform gives a lazy view, but the function is picked from revealed when
        // this method is called, not when the view is iterated.
        return Iterables.transform(cards, revealed ? toBackingRevealed : toBackingHidden);
    }

    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex)
    {
        // For a hand of 5 cards owned by the caller, [2,5) is allowed while [3,3) or [4,6) is
        // refused; the reason is always null.
        return Pair.of(getOwner().equals(player) && startIndex >= 0 && afterEndIndex <= size()
                                          && startIndex < afterEndIndex, null);
    }

    @Override
    public void setOfferDelegate(OfferDelegate delegate)
    {
        this.offerDelegate = delegate;
    }

    @Override
    public boolean isPrivate()
    {
        return isPrivate;
    }

    @Override
    public void setPrivate(boolean isPrivate)
    {
        this.isPrivate = isPrivate;
    }

    @Override
    public boolean isRevealed()
    {
        return revealed;
    }

    @Override
    public void setRevealed(UUID principalId, Game game, boolean newRevealed) throws OperationRejectedException
    {
        // Only a real change does anything: revealing is always allowed, and hiding a non-empty
        // hand throws IllegalStateException.
        if (newRevealed != revealed) {
            if (newRevealed || isEmpty()) {
                // The flag is set before the transfers below run, so toBacking already maps cards
                // face up while they happen.
                revealed = newRevealed;
                if (newRevealed) {
                    for (int i = 0; i < size(); i++) {
                        CardExpression.Builder builder = new CardExpression.Builder()
                            .withSourcePile(this).withFlip(true);
                        // Face-up cards are skipped; each face-down card gets its own single-card
                        // range [i, i+1) tagged with the pile's current sequence number.
                        if (Cards.isFaceDown(get(i))) {
                            builder = builder.withStartIndex(i).withAfterEndIndex(i + 1).withInitialStateNo(
                                    getSeqNo().toString());
                            game.getOperationProcessor().performOperation(principalId, game,
                                            new CardTransferOperation(builder.build(), this, i, false, true));
                        }
                    }
                }
            } else {
                throw new IllegalStateException("Cannot hide hand when not empty");
            }
        }
    }

    @Override
    protected final Pair<Boolean, String> offerImpl(List<? extends Card> cards, Pile sourcePile, int sourceIndex,
        int destIndex)
    {
        // Same-pile moves qualify only with destIndex in [0, size) and all cards face up; with 4
        // cards, destIndex 3 is accepted here, while destIndex 4 goes to the delegate.
        return sourcePile.getId().equals(getId()) && destIndex >= 0 && destIndex < size()
               && Iterables.all(cards, Cards.isFaceUp) ? Pair.of(true, null)
                                                 : offerDelegate != null ?
                                                   offerDelegate.offer(this, cards, sourcePile, sourceIndex, destIndex) :
                                                   Pair.of(false, null);
    }
}
