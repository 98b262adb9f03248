/*
 * Free cell that holds at most one face-up card. A card can be dropped only when the cell is empty
 * and exactly one card is offered. A take succeeds only when the cell holds one card and the range
 * is exactly 0 to 1, which is that whole card.
 */
package com.prilarex.cards.impl.games.freecell;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.Pair;
import com.prilarex.utils.geometry.Points;

import java.util.List;

public class FreecellPile extends TablePileView {
    public FreecellPile(TablePile pile, float x, float y) {
        super(pile, PileView.Policy.FACE_UP);
        setPos(Points.newPoint2D(x, y));
        setOrientation(PileOrientation.SINGLE_CARD);
    }

    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        return Pair.of(cards.size() == 1 && isEmpty(), null);
    }

    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex) {
        return Pair.of(size() == 1 && startIndex == 0 && afterEndIndex == 1, null);
    }

}
