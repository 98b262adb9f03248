/*
 * Keeps a table pile's layout data (stack orientation, card orientation, position and a preferred
 * size defaulting to 20) on top of SimplePile, and turns a requested card rotation into a relative
 * rotate operation sent through the game's operation processor. readObject reapplies init before
 * reading fields so preferredSize has its default when the stream lacks it.
 */
package com.prilarex.cards.api.games;

import com.google.common.eventbus.EventBus;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.geometry.Point2DFloat;
import com.prilarex.utils.geometry.Points;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.UUID;

public class SimpleTablePile extends SimplePile implements TablePile
{
    private static final long serialVersionUID = 1L;

    private int preferredSize;
    private PileOrientation orientation = PileOrientation.STACK;
    private CardOrientation cardOrientation = CardOrientation.VERTICAL;
    private Point2DFloat pos = Points.newPoint2D();

    public SimpleTablePile(EventBus eventBus, String name, Player owner)
    {
        // Generates a random UUID as the pile id, so each pile built this way gets its own id.
        this(eventBus, name, owner, UUID.randomUUID());
    }

    public SimpleTablePile(EventBus eventBus, String name, Player owner, UUID id)
    {
        super(name, owner, id);
        init();
    }

    @Override
    public PileOrientation getOrientation()
    {
        return orientation;
    }

    @Override
    public void setOrientation(PileOrientation orientation)
    {
        this.orientation = orientation;
    }

    @Override
    public CardOrientation getCardOrientation()
    {
        return cardOrientation;
    }

    @Override
    public void setCardOrientation(CardOrientation orientation)
    {
        this.cardOrientation = orientation;
    }

    @Override
    public Point2DFloat getPos()
    {
        return pos;
    }

    @Override
    public void setPos(Point2DFloat p)
    {
        // Stores a clone, so later changes to the caller's point do not move the pile; getPos,
        // however, returns the stored point itself.
        this.pos = p.clone();
    }

    @Override
    public int getPreferredSize() {
        return preferredSize;
    }

    @Override
    public void setPreferredSize(int preferredSize) {
        this.preferredSize = preferredSize;
    }

    private void init()
    {
        preferredSize = 20;
    }

    /**
     * Runs init first since the constructors are not run on deserialization; a preferredSize held
     * in the stream then replaces the default.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        init();
        in.defaultReadObject();
    }

    @Override
    public void setCardRotation(UUID sessionId, Game tc, int idx, int rotation, boolean isMatchStartedOperation) throws OperationRejectedException {
        Card card = get(idx);
        // No operation is sent when the card already has the target rotation; otherwise the
        // operation carries the difference, e.g. current 90 and target 270 give 180.
        if(rotation != card.getRotation()) {
            tc.getOperationProcessor().performOperation(sessionId, tc, new CardRotateOperation(UUID.randomUUID(), this, idx, rotation - card.getRotation(), isMatchStartedOperation));
        }
    }
}
