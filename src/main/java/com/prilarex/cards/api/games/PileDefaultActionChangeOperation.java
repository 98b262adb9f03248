/*
 * A system operation that changes nothing itself; its purpose is to tell every participant the
 * current default action and orientation of one pile. It cannot be inverted. transformedBy
 * rebuilds it with the same id on top of another operation's final state number for the pile.
 * transform adapts card transfers and top-card flips to it and rejects any other operation that
 * touches the same target.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.events.PilePropertyChangeEvent;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.utils.MoreSets;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;
import com.prilarex.utils.state.StateNo;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PileDefaultActionChangeOperation extends CardOperation {
    private static final long serialVersionUID = 1L;

    /**
     * The state map holds only this pile, with the state number the operation expects to start
     * from.
     */
    public PileDefaultActionChangeOperation(UUID id, UUID pileId, StateNo initialStateId) {
        super(id, Pair.of(pileId, initialStateId.toString()));
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException {
        throw new OperationNotInvertableException("This operation is not invertable");
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) {
        // no-op
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets) {
        // Fire a separate PilePropertyChangeEvent for every player
        TablePileView targetPile = (TablePileView) targets.iterator().next();
        log.log(Level.FINE, "Firing PilePropertyChangeEvent Id {0}, pile Id {1}, state {2} to {3}",
                new Object[] {getId(), targetPile.getId(), getInitialStateNo(targetPile), getFinalStateNo(targetPile.getId())});
        // Each participant gets its own event because the action is looked up per player; when
        // there is no action, the name is sent as null.
        for (Player p : context.getContext().getParticipants()) {
            CardAction actionInfo = targetPile.getAction(p);
            // A mismatch between the pile's sequence number and this operation's recorded final
            // state is only logged, once per participant, and the event is still posted.
            if (!targetPile.getSeqNo().equals(getFinalStateNo(targetPile.getId()))) {
                log.severe("State ids don't match");
            }
            context.getEventBus().post(new PilePropertyChangeEvent(Uuids.withId(p.getId()),
                    targetPile,
                    getId(),
                    actionInfo == null ? null : actionInfo.getName(),
                    targetPile.getOrientation()));
        }
    }

    @Override
    public boolean isSystemOperation() {
        return true;
    }

    @Override
    public CardOperation transformedBy(CardOperation op) throws OperationRejectedException {
        UUID pileId = getTargetIds().iterator().next();
        // Keeping the id while taking op's final state number lets the same change apply after op
        // has run.
        return new PileDefaultActionChangeOperation(getId(), pileId, op.getFinalStateNo(pileId));
    }

    @Override
    public Operation<OperationTarget, Game> transform(Operation<OperationTarget, Game> operation) throws OperationRejectedException {
        if (operation instanceof CardTransferOperation) {
            CardTransferOperation op = (CardTransferOperation) operation;
            return new CardTransferOperation(op, this);
        } else if (operation instanceof FlipTopCardOperation) {
            return new FlipTopCardOperation((FlipTopCardOperation)operation, this);
        } else if (!MoreSets.disjoint(getStateMap().keySet(), operation.getTargetIds())) {
            throw new OperationRejectedException("Unable to transform operation.");
        }
        return operation;
    }

    private static final Logger log = Logger.getLogger(PileDefaultActionChangeOperation.class.getName());
}
