/*
 * Sets one pile's orientation, recording the previous orientation at construction so the change
 * can be undone. It then posts a PilePropertyChangeEvent per participant with that player's pile
 * action name and the pile's orientation. The inverse keeps the system flag given to the public
 * constructor.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.events.PilePropertyChangeEvent;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class PileOrientationChangeOperation extends CardOperation {
    private static final long serialVersionUID = 1L;

    private final PileOrientation newOrientation;
    private final PileOrientation oldOrientation;
    private final boolean system;

    public PileOrientationChangeOperation(TablePile pile, PileOrientation newOrientation, boolean system) {
        super(UUID.randomUUID(), Pair.of(pile.getId(), pile.getSeqNo().toString()));
        this.newOrientation = newOrientation;
        // Read when the operation is built, not when it is performed, so undo restores the
        // orientation seen at construction.
        this.oldOrientation = pile.getOrientation();
        this.system = system;
    }

    private PileOrientationChangeOperation(PileOrientationChangeOperation inverse, Iterable<Pair<UUID, String>> finalStateMap) {
        // The inverse keeps this operation's id and starts from its final state map, so it applies
        // only after this change; the old and new orientations swap places.
        super(inverse.getId(), finalStateMap);
        this.newOrientation = inverse.oldOrientation;
        this.oldOrientation = inverse.newOrientation;
        this.system = inverse.system;
    }

    @Override
    public boolean isSystemOperation() {
        return system;
    }

    @Override
    public PileOrientationChangeOperation inverse() throws OperationNotInvertableException {
        // With no recorded old orientation there is nothing to restore, so undo is refused.
        if (oldOrientation == null) {
            throw new OperationNotInvertableException("Can't undo old version of PileOrientationChangeOperation");
        }
        return new PileOrientationChangeOperation(this, finalStateMap());
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) throws OperationRejectedException {
        TablePileView pile = (TablePileView) context.getPileOrHand(getPileId());
        // The check runs before the assignment, so an exception it throws leaves the orientation
        // untouched.
        pile.checkSetOrientation(newOrientation);
        pile.setOrientation(newOrientation);
    }

    UUID getPileId() {
        return getTargetIds().iterator().next();
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets) {
        TablePile pile = (TablePile) context.getPileOrHand(getPileId());
        for (Player p : context.getContext().getParticipants()) {
            // The action is looked up from the game for each player, so participants may receive
            // different action names for the same pile.
            CardAction pileAction = context.getPileAction(pile, p);
            PilePropertyChangeEvent event = new PilePropertyChangeEvent(Uuids.withId(p.getId()),
                    pile,
                    getId(),
                    pileAction == null ? null : pileAction.getName(),
                    pile.getOrientation());
            context.getEventBus().post(event);
        }
    }
}
