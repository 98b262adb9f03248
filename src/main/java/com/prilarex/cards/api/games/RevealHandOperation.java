/*
 * Shows or hides a single hand by setting its private flag, as a system operation that cannot be
 * inverted. After the change it posts a PileChangedEvent in transfer form, from the hand to
 * itself, to report the new visibility.
 */
package com.prilarex.cards.api.games;

import com.google.common.collect.Iterables;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;

import java.util.UUID;

public class RevealHandOperation extends CardOperation
{
    private static final long serialVersionUID = 1L;
    /**
     * true makes the hand private and false reveals it; the constructor always overwrites this
     * initial false.
     */
    private boolean hide = false;

    public RevealHandOperation(Hand hand, boolean hide)
    {
        super(UUID.randomUUID(), Pair.of(hand.getId(), hand.getSeqNo().toString()));
        this.hide = hide;
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException
    {
        throw new OperationNotInvertableException("Not supported yet.");
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        // getOnlyElement throws if targets holds zero elements or more than one.
        Hand hand = (Hand)Iterables.getOnlyElement(targets);
        hand.setPrivate(hide);
    }

    @Override
    protected void postPerformImpl(Game game, Iterable<? extends OperationTarget> targets)
    {
        Hand hand = (Hand)Iterables.getOnlyElement(targets);
        // Source and destination are both the hand, with zeros for the two int arguments, and the
        // game's undoing state is passed along.
        game.getEventBus().post(PileChangedEvent.transferred(getId(),
                hand.getView(), hand, hand, 0, 0, game.isUndoing(), false));
    }

    @Override
    public boolean isSystemOperation()
    {
        return true;
    }

    /**
     * Package accessors exposing the single target id and the hide flag.
     */
    UUID getHandId()
    {
        return Iterables.getOnlyElement(getTargetIds());
    }

    boolean isHide()
    {
        return hide;
    }

}
