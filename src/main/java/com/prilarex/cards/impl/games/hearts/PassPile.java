/*
 * Face-down pile that receives the cards a Hearts player passes. It takes cards only from a
 * player's own hand and at most three in all. It also requires that its relative position maps
 * that player to this pile's owner.
 */
package com.prilarex.cards.impl.games.hearts;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.games.PlayerRelativePosition;
import com.prilarex.utils.Pair;

import java.util.List;

public class PassPile extends TablePileView {
    private static final long serialVersionUID = 1L;
    private final HeartsGame game;
    private PlayerRelativePosition relativePosition;

    public PassPile(HeartsGame game, TablePile pile) {
        super(pile, PileView.Policy.FACE_DOWN);
        this.game = game;
    }


    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        // Refuses any cards that do not come straight from a player's own hand, e.g. cards taken
        // from a table pile.
        if (sourcePile.getOwner() == null || sourcePile.getOwner().getHand() != sourcePile) {
            return Pair.of(false, null);
        }
        // Counts the cards already here, so with 1 card passed an offer of 2 fits and an offer of
        // 3 is refused.
        if (cards.size() + size() > 3)
            return Pair.of(false, null);
        // Every offer is refused until a relative position is set.
        return relativePosition != null ? Pair.of(relativePosition.playerRelativeTo(game, sourcePile.getOwner()) == getOwner(), null) : Pair.of(false, null);
    }

    public PlayerRelativePosition getRelativePosition() {
        return relativePosition;
    }

    public void setRelativePosition(PlayerRelativePosition relativePosition) {
        this.relativePosition = relativePosition;
    }
}
