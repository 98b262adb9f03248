/*
 * Changes the rotation of one card in a pile by adding a delta to its current rotation, leaving
 * the card at its index. The inverse reuses the operation id with the negated delta, starting from
 * the state this operation leaves the pile in. Post-perform reports the change as a transfer of
 * that card from the pile to itself at the same index.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.UUID;

public class CardRotateOperation extends CardOperation {
    private static final long serialVersionUID = 1L;
    private final int index;
    private final int rotation;
    private boolean systemOperation;

    public CardRotateOperation(UUID opId, Pile pile, int index, int rotation, boolean systemOperation) {
        this(opId, pile.getId(), pile.getSeqNo().toString(), index, rotation, systemOperation);
    }

    private CardRotateOperation(UUID id, UUID pileId, String initialSeqNo, int index, int rotation, boolean systemOperation) {
        super(id, Pair.of(pileId, initialSeqNo));
        this.index = index;
        this.rotation = rotation;
        this.systemOperation = systemOperation;
    }

    @Override
    public boolean isSystemOperation() {
        return systemOperation;
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException {
        // Rotation 3 on a card at rotation 1 gives 4, and the inverse with -3 brings it back to 1;
        // this operation's final state number becomes the inverse's initial one.
        return new CardRotateOperation(getId(), getPileId(), getFinalStateNo(getPileId()).toString(), index, -rotation, systemOperation);
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) throws OperationRejectedException {
        Card card = getPile(context).get(index);
        // The card is replaced through set rather than changed in place, so the pile holds the new
        // card value.
        card = card.withRotation(card.getRotation()+rotation);
        getPile(context).set(index, card);
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets) {
        Pile pile = getPile(context);
        Card card = pile.get(index);
        // Source and destination are both this pile at the same index, carrying the rotated card.
        PileChangedEvent event = PileChangedEvent.transferred(getId(), card, pile, pile, index, index, false);
        context.getEventBus().post(event);
    }

    private UUID getPileId() {
        // The first target id is the pile, since the constructor gives only one.
        return getTargetIds().iterator().next();
    }

    private Pile getPile(Game context) {
        return (Pile) context.getTarget(getPileId());
    }

    // Serialised data without the systemOperation field reads back as a system operation
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Set before defaultReadObject, which overwrites it when the stream does contain the
        // field.
        systemOperation = true;
        in.defaultReadObject();
    }
}
