/*
 * Shows the stock face down as a stack at the table origin, and lets the current player take from
 * it only while the game is in the pick-up state.
 */
package com.prilarex.cards.impl.games.rummy;

import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.Pair;
import com.prilarex.utils.geometry.Points;

/**
 * Stock pile in Rummy
 */
class StockPile extends TablePileView {
    private static final long serialVersionUID = 1L;
    private final RummyGame game;

    public StockPile(RummyGame game, TablePile backingPile) {
        super(backingPile, PileView.Policy.FACE_DOWN);
        this.game = game;
        setPos(Points.newPoint2D(0f, 0f));
        setOrientation(PileOrientation.STACK);
    }

    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex) {
        // Checks in order: first whether it is the player's turn, then whether the game is in
        // PickUpState, giving a reason for each failure. Otherwise the take is allowed only for
        // the range from top() to size(), with no reason.
        return !player.isMyTurn() ? Pair.of(false, Resources.getString("Generic.notYourTurn")) :
                !(game.getState() instanceof PickUpState)
                    ? Pair.of(false, Resources.getString("Rummy.alreadyPickedUp"))
                    : Pair.of(startIndex == top() && afterEndIndex == size(), null);
    }
}
