/*
 * Wraps a table pile for the cut so that only the player whose turn it is can take cards from it.
 */
package com.prilarex.cards.impl.games.cribbage;

import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.Pair;

public class CutPile extends TablePileView
{
    /*package*/ static final String NAME = "Cut";
    private static final long serialVersionUID = 1L;
    public CutPile(TablePile pile, PileView.Policy policy)
    {
        super(pile, policy);
    }

    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex)
    {
        // A player whose turn it is not gets false with a message. Otherwise the range must be
        // non-empty and inside the pile, with no reason. On 52 cards, taking 10 to 52 is allowed,
        // but 5 to 5 is not.
        return !player.isMyTurn() ? Pair.of(false, Resources.getString("Generic.notYourTurn")) : Pair.of(startIndex < afterEndIndex && startIndex >= 0 && afterEndIndex <= size(), null);
    }
}
