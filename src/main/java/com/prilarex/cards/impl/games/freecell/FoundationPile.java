/*
 * Foundation pile that builds one suit upward from the ace, shown face up as a stack.
 * offerWithReason accepts exactly one playing card: an ace on an empty pile, or otherwise a card
 * of the top card's suit whose rank ordinal is one higher. When a single card is refused it
 * returns a localized reason.
 */
package com.prilarex.cards.impl.games.freecell;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.utils.Pair;
import com.prilarex.utils.geometry.Points;

import java.util.List;

public class FoundationPile extends TablePileView {
    public FoundationPile(TablePile pile, float x, float y) {
        super(pile, PileView.Policy.FACE_UP);
        setPos(Points.newPoint2D(x, y));
        setOrientation(PileOrientation.STACK);
    }

    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        Pair<Boolean, String> result;
        // Multi-card moves and non-playing cards are refused with no reason text.
        if (cards.size() == 1 && Iterables.all(cards, Predicates.instanceOf(PlayingCard.class))) {
            if (isEmpty()) {
                result = Pair.of(cards.get(0) instanceof PlayingCard && ((PlayingCard)cards.get(0)).getRank() == Rank.ACE, Resources.getString("Freecell.firstCardMustBeAnAce"));
            } else {
                PlayingCard topCard = (PlayingCard)getTopCard();
                if (topCard.getSuit() != ((PlayingCard)cards.get(0)).getSuit()) {
                    result = Pair.of(false, Resources.getString("Freecell.cardMustFollowSuit"));
                } else if (topCard.getRank().ordinal() != ((PlayingCard)cards.get(0)).getRank().ordinal() - 1) {
                    result = Pair.of(false,  Resources.getString("Freecell.cardMustFollowRank"));
                } else {
                    result = Pair.of(true, null);
                }
            }
        } else {
            result = Pair.of(false, null);
        }
        return result;
    }
}
