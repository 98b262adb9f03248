/*
 * Discard pile rules: a player may take only its single top card, and it accepts only one card
 * moved from the top of Stock onto its end. Neither rule gives a rejection reason.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.utils.Pair;

import java.util.List;

public class DiscardPile extends TablePileView
{
    private static final long serialVersionUID = 1L;

    public DiscardPile(TablePile pile, PileView.Policy policy)
    {
        super(pile, policy);
    }

    @Override
    public Pair<Boolean, String> tryTakeWithReason(Player player, int startIndex, int afterEndIndex)
    {
        // With 5 cards, only startIndex 4 and afterEndIndex 5 are allowed. On an empty pile,
        // startIndex would have to be -1.
        return Pair.of(startIndex == getView().size() - 1
                && afterEndIndex == startIndex + 1,
                null);
    }

    /**
     * The card must come from Stock's last index and land at this pile's current size, which means
     * appending.
     */
    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex)
    {
        // Stock -> Discard
        return Pair.of(cards.size() == 1
                && "Stock".equals(sourcePile.getName())
                && sourceIndex == sourcePile.size() - 1
                && destIndex == size(),
                null);
    }
}
