/*
 * A face-up pile view that decides whether a card may be played onto the current trick. It accepts
 * only one card, taken from its owner's own hand on that owner's turn, and placed on top. The two
 * of clubs must be played first if held, and the lead suit must be followed when possible. Offers
 * that pass these checks go to an optional delegate, and without a delegate they are refused with
 * an empty reason.
 */
package com.prilarex.cards.impl.games.hearts;

import com.google.common.collect.Iterables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.OfferDelegate;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.SuitAndRankComparator;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.utils.Pair;

import java.util.List;

class TrickPile extends TablePileView {
    private static final long serialVersionUID = 1L;

    /**
     * Optional final judge for offers, set after construction; while null every otherwise valid
     * offer is refused.
     */
    private OfferDelegate offerDelegate;

    public TrickPile(TablePile pile) {
        super(pile, PileView.Policy.FACE_UP);
        setOrientation(PileOrientation.EAST);
    }

    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        Pair<Boolean, String> pair;
        // Rejects cards from piles that are not the owner's hand, or played out of turn, without a
        // reason message.
        if (sourcePile.getOwner() == null || sourcePile.getOwner().getHand() != sourcePile || !sourcePile.getOwner().isMyTurn()) {
            pair = Pair.of(false, null);
        } else if (cards.size() != 1) {
            pair = Pair.of(false, null);
        } else if (destIndex != size()) {
            pair = Pair.of(false, null);
        } else if (sourcePile.getView().contains(Cards.cardFor(Suit.CLUBS, Rank.TWO)) && !Cards.cardFor(Suit.CLUBS, Rank.TWO).equals(cards.get(0))) {
            // the two of clubs must be played first, if held
            pair = Pair.of(false, Resources.getString("Hearts.mustPlayTwoOfClubs"));
        } else {
            if (!isEmpty()) {
                Suit leadSuit = ((PlayingCard) getView().get(0)).getSuit();
                // Example: with diamonds led and a diamond in hand, offering a club is refused. A
                // hand holding no card of the lead suit may play anything.
                if (Iterables.tryFind(sourcePile.getView(), Cards.withSuit(leadSuit)).isPresent()
                        && SuitAndRankComparator.SUIT_COMPARATOR.compare(cards.get(0), getView().get(0)) != 0) {
                    // if the hand contains the suit then the trick must be followed
                    return Pair.of(false, Resources.getString("Hearts.mustFollowSuit"));
                }
            }
            // Without a delegate, the refusal carries an empty reason rather than null.
            pair = offerDelegate != null ? offerDelegate.offer(this, cards, sourcePile, sourceIndex, destIndex) : Pair.of(false, "");
        }
        return pair;
    }

    public OfferDelegate getOfferDelegate() {
        return offerDelegate;
    }

    public void setOfferDelegate(OfferDelegate offerDelegate) {
        this.offerDelegate = offerDelegate;
    }
}
