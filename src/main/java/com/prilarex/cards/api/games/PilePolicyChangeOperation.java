/*
 * Changes the policy of one pile as an undoable card operation. performImpl records the pile's
 * current policy before applying the new one, and inverse builds the reverse change from that
 * recorded value, so inverse works only after a perform. After the change, postPerformImpl posts
 * one PilePropertyChangeEvent per game participant. Each event carries that participant's default
 * action name and the pile orientation when the pile is a table pile, and nulls otherwise.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.events.PilePropertyChangeEvent;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class PilePolicyChangeOperation extends CardOperation
{
    private static final long serialVersionUID = 1L;
    /**
     * Not final: stays null until performImpl captures the pre-change policy, and inverse depends
     * on it.
     */
    private PileView.Policy oldPolicy;
    private final PileView.Policy newPolicy;
    private final boolean systemOperation;

    public PilePolicyChangeOperation(PileView pile, PileView.Policy newPolicy, boolean systemOperation)
    {
        // Targets the pile by its id paired with its current sequence number as text, under a
        // fresh random operation id.
        super(UUID.randomUUID(), Pair.of(pile.getId(), pile.getSeqNo().toString()));
        this.newPolicy = newPolicy;
        this.systemOperation = systemOperation;
    }

    /**
     * Used only by inverse: keeps the forward operation's id and takes its final state map as the
     * targets.
     */
    private PilePolicyChangeOperation(UUID id, PileView.Policy newPolicy,
                                      Iterable<Pair<UUID,String>> targets, boolean systemOperation)
    {
        super(id, targets);
        this.newPolicy = newPolicy;
        this.systemOperation = systemOperation;
    }

    @Override
    public boolean isSystemOperation()
    {
        return systemOperation;
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException
    {
        // A null oldPolicy also results when the pile's policy was itself null before the perform,
        // so inverse throws in that case as well.
        if (oldPolicy == null)
            throw new IllegalStateException("Unable to invert operation that has not been executed yet");
        return new PilePolicyChangeOperation(getId(), oldPolicy,
                finalStateMap(), systemOperation);
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) throws OperationRejectedException
    {
        PileView pile = getPile(context);
        // Must be read before setPolicy; swapping the two lines would record the new policy and
        // make the inverse change nothing.
        oldPolicy = pile.getPolicy();
        pile.setPolicy(newPolicy);
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        PileView pile = getPile(context);
        // Declared outside the loop and left null for piles that are not table piles, so their
        // events carry no action or orientation.
        String defaultAction = null;
        PileOrientation orientation = null;
        for (Player p : context.getContext().getParticipants())
        {
            if (pile instanceof TablePileView)
            {
                // Looked up per participant, so each event carries that player's own default
                // action name, or null when the pile has none for them.
                CardAction action = ((TablePileView)pile).getAction(p);
                if (action == null)
                    defaultAction = null;
                else
                    defaultAction = action.getName();
                orientation = ((TablePileView)pile).getOrientation();
            }
            context.getEventBus().post(
                    new PilePropertyChangeEvent(Uuids.withId(p.getId()),
                            pile,
                            getId(), defaultAction, orientation));
        }
    }

    private PileView getPile(Game context)
    {
        return (PileView)context.getTarget(getTargetIds().iterator().next());
    }
}
