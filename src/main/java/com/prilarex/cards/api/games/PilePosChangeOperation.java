/*
 * Moves a table pile to a new point as an undoable system operation. The previous position is read
 * when the operation is built, not when it runs, and inverse swaps the two points under the same
 * id. After each move, one PilePropertyChangeEvent is posted per participant with that player's
 * action name, or null, and the pile's orientation.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.events.PilePropertyChangeEvent;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.utils.geometry.Point2DFloat;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class PilePosChangeOperation extends CardOperation
{
    public static final long serialVersionUID = 1L;
    private final Point2DFloat newPos;
    /**
     * Captured at construction; if the pile moves again before this runs, the inverse returns it
     * to the point seen here, not to the point it left.
     */
    private final Point2DFloat oldPos;

    public PilePosChangeOperation(TablePileView pile, Point2DFloat newPos)
    {
        // Passes the pile object itself as the target rather than an id and sequence-number pair.
        super(UUID.randomUUID(), new OperationTarget[]{pile});
        this.newPos = newPos;
        this.oldPos = pile.getPos();
    }

    /**
     * Builds the inverse: same id, the final state map as targets, and old and new points swapped,
     * so inverting twice gives back the original pair of points.
     */
    public PilePosChangeOperation(PilePosChangeOperation inverse)
    {
        super(inverse.getId(), inverse.finalStateMap());
        this.newPos = inverse.oldPos;
        this.oldPos = inverse.newPos;
    }

    private TablePileView getPile(Game game)
    {
        return (TablePileView)game.getTarget(getTargetIds().iterator().next());
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) throws OperationRejectedException
    {
        getPile(context).setPos(newPos);
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        TablePileView pile = getPile(context);
        for (Player p : context.getContext().getParticipants())
        {
            CardAction action = pile.getAction(p);
            context.getEventBus().post(
                    new PilePropertyChangeEvent(Uuids.withId(p.getId()), pile, getId(),
                            action == null ? null : action.getName(),
                            pile.getOrientation()));
        }
    }

    @Override
    public boolean isSystemOperation()
    {
        return true;
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException
    {
        return new PilePosChangeOperation(this);
    }
}
