/*
 * Undoable operation that sets a sandbox table pile's card orientation and untidy flag. perform
 * records the pile's previous orientation and untidy flag, then applies the new ones. postPerform
 * then posts one PilePropertyChangeEvent per participant, carrying that player's default action
 * name and the pile orientation. inverse is built from the recorded old values, so it only makes
 * sense after perform has run.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.events.PilePropertyChangeEvent;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class PileCardOrientationChangeOperation extends CardOperation
{
    private static final long serialVersionUID = 1L;
    /**
     * Filled in by performImpl from the pile's state just before the change, which is why these
     * fields aren't final.
     */
    private CardOrientation oldOrientation;
    private boolean oldUntidy;
    private final boolean newUntidy;
    private final CardOrientation newOrientation;
    private final boolean systemOperation;

    /**
     * A null orientation here means make the pile untidy.
     */
    public PileCardOrientationChangeOperation(SandboxTablePile pile,
                                              CardOrientation orientation,
                                              boolean systemOperation)
    {
        super(UUID.randomUUID(), pile);
        this.newUntidy = orientation == null;
        this.newOrientation = orientation;
        this.systemOperation = systemOperation;
    }

    /**
     * Targets the pile by id together with a state sequence number, and takes untidy explicitly,
     * so an untidy pile that still has an orientation can be restored exactly; inverse uses this
     * form.
     */
    public PileCardOrientationChangeOperation(UUID id, UUID pileId, String seqNo, CardOrientation orientation, boolean untidy, boolean systemOperation)
    {
        super(id, Pair.<UUID,String>of(pileId, seqNo));
        this.newOrientation = orientation;
        this.newUntidy = untidy;
        this.systemOperation = systemOperation;
    }

    private SandboxTablePile getPile(Game game)
    {
        // The operation has a single target; its id is resolved through the game and cast to a
        // sandbox pile.
        return (SandboxTablePile) game.getTarget((UUID) getTargetIds().iterator().next());
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) throws OperationRejectedException
    {
        SandboxTablePile sandboxTablePile = getPile(context);
        this.oldOrientation = sandboxTablePile.getCardOrientation();
        this.oldUntidy = sandboxTablePile.isUntidy();
        // Untidy is set when no orientation is given or untidy is requested, and cleared
        // otherwise.
        if(newOrientation == null || newUntidy) {
            sandboxTablePile.setUntidy(true);
        } else {
            sandboxTablePile.setUntidy(false);
        }
        // A null orientation leaves the stored one alone. Example: a tidy vertical pile set to
        // null becomes untidy but keeps vertical, so its inverse (old vertical, old untidy false)
        // restores a tidy vertical pile.
        if(newOrientation != null) {
            sandboxTablePile.setCardOrientation(newOrientation);
        }
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        SandboxTablePile sandboxTablePile = getPile(context);
        // One event per participant, each addressed by that player's id, because the default
        // action name can differ from player to player.
        for(Player p: context.getContext().getParticipants()) {
            CardAction defaultAction = sandboxTablePile.getAction(p);
            context.getEventBus().post(new PilePropertyChangeEvent(
                    Uuids.withId(p.getId()),
                    sandboxTablePile,
                    getId(),
                    defaultAction == null ? null : defaultAction.getName(),
                    sandboxTablePile.getOrientation()
            ));
        }
    }

    @Override
    public boolean isSystemOperation()
    {
        return systemOperation;
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException
    {
        UUID pileId = (UUID) getTargetIds().iterator().next();
        // The inverse keeps this operation's id and is pinned to the pile's final state number
        // after this change.
        return new PileCardOrientationChangeOperation(getId(), pileId, getFinalStateNo(pileId).toString(), oldOrientation, oldUntidy, systemOperation);
    }
}
