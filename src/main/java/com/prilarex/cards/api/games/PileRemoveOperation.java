/*
 * Removes a pile from the table as an operation that cannot be undone. The pile is addressed as
 * shared, owned by one player, or belonging to a partnership, depending on the constructor used,
 * and performImpl calls the matching TableView.removePile overload. The operation targets the
 * table's id and sequence number. After removal, a PileAddRemoveEvent reports the pile, its owner
 * or partnership, and the table's new sequence number.
 */
package com.prilarex.cards.api.games;

import com.google.common.base.Strings;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.events.PileAddRemoveEvent;
import com.prilarex.cards.impl.TableView;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class PileRemoveOperation extends CardOperation
{
    private static final long serialVersionUID = 1L;
    private final UUID pileId;
    private final UUID playerId;
    private final String partnership;

    public PileRemoveOperation(TableView table, Pile pile)
    {
        super(UUID.randomUUID(), Pair.of(table.getId(), table.getSeqNo().toString()));
        this.pileId = pile.getId();
        this.playerId = null;
        this.partnership = null;
    }

    /**
     * Owner-scoped removal; a null owner is rejected with IllegalArgumentException.
     */
    public PileRemoveOperation(TableView table, Pile pile, UUID ownerId)
    {
        super(UUID.randomUUID(), Pair.of(table.getId(), table.getSeqNo().toString()));
        this.pileId = pile.getId();
        if (ownerId == null)
            throw new IllegalArgumentException();
        this.playerId = ownerId;
        this.partnership = null;
    }

    /**
     * Partnership-scoped removal; null is rejected, but an empty string passes here and then falls
     * through to the shared-pile branch in performImpl.
     */
    public PileRemoveOperation(TableView table, Pile pile, String partnership)
    {
        super(UUID.randomUUID(), Pair.of(table.getId(), table.getSeqNo().toString()));
        this.pileId = pile.getId();
        if (partnership == null)
            throw new IllegalArgumentException();
        this.playerId = null;
        this.partnership = partnership;
    }

    /**
     * Builds a removal from a PileAddOperation, reusing its id and final state map and copying its
     * owner and partnership as they are.
     */
    PileRemoveOperation(PileAddOperation inverse)
    {
        super(inverse.getId(), inverse.finalStateMap());
        this.pileId = inverse.getPileId();
        this.playerId = inverse.getPlayerId();
        this.partnership = inverse.getPartnership();
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException
    {
        throw new OperationNotInvertableException("Not undoable.");
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) throws OperationRejectedException
    {
        TableView table = context.getTable();
        // The owner is checked first. Only the PileAddOperation constructor can set both owner and
        // partnership, and then the player overload wins.
        if (playerId != null)
        {
            Player player = context.getPlayer(playerId);
            table.removePile(player, pileId);
        }
        else if (!Strings.isNullOrEmpty(partnership))
        {
            table.removePile(partnership, pileId);
        }
        else
        {
            table.removePile(pileId);
        }
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets)
    {
        // The sequence number is read after the removal, so the event carries the table's
        // post-change state.
        context.getEventBus()
                .post(PileAddRemoveEvent.pileRemoveEvent(getId(),
                        pileId, playerId, partnership,
                        context.getTable().getSeqNo().toString()));
    }

    @Override
    public boolean isSystemOperation()
    {
        return true;
    }
}
