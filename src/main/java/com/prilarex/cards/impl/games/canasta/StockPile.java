/*
 * A face-down stock pile that allows a take only by the player whose turn it is, while the game is
 * in PickupState, of exactly the top card through the end, and only when none of that player's
 * non-empty melds is invalid.
 */
package com.prilarex.cards.impl.games.canasta;

import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.Pair;

class StockPile extends TablePileView {
    private static final long serialVersionUID = 1;

    private final CanastaGame game;

    public StockPile(CanastaGame game, SimpleTablePile simpleTablePile) {
        super(simpleTablePile, PileView.Policy.FACE_DOWN);
        this.game = game;
    }

    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex) {
        Pair<Boolean, String> pair;
        if (!player.isMyTurn()) {
            pair = Pair.of(false, Resources.getString("Generic.notYourTurn"));
        } else if (!(game.getState() instanceof PickupState)) {
            pair = Pair.of(false, Resources.getString("Canasta.alreadyPickedUp"));
        } else if (startIndex != top() || afterEndIndex != size()) {
            pair = Pair.of(false, null);
        } else {
            // Any non-empty meld that is not yet valid blocks drawing, with a message.
            for (TablePileView meld : game.getTable().getMeldPiles(player)) {
                if (!meld.isEmpty() && !CanastaGame.isValidMeld(meld, false)) {
                    return Pair.of(false, Resources.getString("Canasta.unfinishedMelds"));
                }
            }
            return Pair.of(true, null);
        }
        return pair;
    }
}
