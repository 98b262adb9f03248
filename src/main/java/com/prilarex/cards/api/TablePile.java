/*
 * A pile placed on the table, with a position, a preferred size and orientations for the pile
 * itself and its cards.
 */
package com.prilarex.cards.api;

import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.geometry.Point2DFloat;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public interface TablePile extends Pile {
    public CardOrientation getCardOrientation();
    public Point2DFloat getPos();
    public int getPreferredSize();
    public PileOrientation getOrientation();

    public void setCardOrientation(CardOrientation cardOrientation);
    public void setPreferredSize(int preferredSize);
    public void setPos(Point2DFloat pos);
    public void setOrientation(PileOrientation orientation);
    /**
     * Rotates the card at index on behalf of principalId within game, and signals refusal by
     * throwing OperationRejectedException.
     */
    public void setCardRotation(UUID principalId, Game game, int index, int rotationDegrees, boolean systemOperation) throws OperationRejectedException;
}
