/*
 * Extends the policy-enforcing pile view with table placement. Orientation, card orientation,
 * position, preferred size and per-card rotation all pass straight through to the wrapped
 * TablePile. tidyTrickPile fans a trick pile out by issuing one rotation per card, and
 * checkSetOrientation refuses any orientation change by throwing.
 */
package com.prilarex.cards.impl;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.geometry.Point2DFloat;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class TablePileView extends PileView implements TablePile {
    /**
     * The angle added for each successive card when a trick pile is fanned out.
     */
    public static final int CARD_OFFSET_DEGREES = 20;

    private static final long serialVersionUID = 1L;

    /**
     * Move the cards within a trick pile so that they are spaced evenly on an arc.
     */
    public static void tidyTrickPile(TablePileView trickPile, Game game, int startAngle, UUID principalId) throws OperationRejectedException {
        // Size is read once, so the loop covers the cards present at the start; rotations are
        // absolute, so startAngle 90 gives 90, 110 and 130 for three cards.
        final int nCards = trickPile.size();
        for (int i = 0; i < nCards; i++) {
            int absoluteRotation = startAngle + (i * CARD_OFFSET_DEGREES);
            // Each rotation runs as a system operation; a rejection propagates out, leaving the
            // cards before it already rotated.
            trickPile.setCardRotation(principalId, game, i, absoluteRotation, true);
        }
    }

    public TablePileView(TablePile pile, Policy policy) {
        super(pile, policy);
    }

    protected TablePile tablePile() {
        // The cast holds because the only constructor accepts a TablePile as the backing pile.
        return (TablePile) backingPile;
    }

    @Override
    public PileOrientation getOrientation() {
        return tablePile().getOrientation();
    }

    public void checkSetOrientation(PileOrientation orientation) throws OperationRejectedException {
        // Always throws, so callers that check first are refused, even though setOrientation
        // itself still delegates to the backing pile.
        throw new OperationRejectedException("The orientation of this pile cannot be modified.");
    }

    @Override
    public void setOrientation(PileOrientation orientation) {
        tablePile().setOrientation(orientation);
    }

    @Override
    public CardOrientation getCardOrientation() {
        return tablePile().getCardOrientation();
    }

    @Override
    public void setCardOrientation(CardOrientation orientation) {
        tablePile().setCardOrientation(orientation);
    }

    @Override
    public Point2DFloat getPos() {
        return tablePile().getPos();
    }

    @Override
    public void setPos(Point2DFloat p) {
        tablePile().setPos(p);
    }

    public CardAction getAction(Player p) {
        return null;
    }

    @Override
    public int getPreferredSize() {
        return tablePile().getPreferredSize();
    }

    @Override
    public void setPreferredSize(int size) {
        tablePile().setPreferredSize(size);
    }

    @Override
    public void setCardRotation(UUID principalId, Game game, int cardIdx, int rotationDegrees, boolean systemOperation) throws OperationRejectedException {
        tablePile().setCardRotation(principalId, game, cardIdx, rotationDegrees, systemOperation);
    }
}
