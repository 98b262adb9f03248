/*
 * Adds a table pile view to the game's table, either unowned, owned by a partnership name, or
 * attached to a player, and then posts a pile-add event. Each constructor fixes one of these
 * modes, so at most one of partnership and playerId is set, and all three target the table view's
 * id with its sequence number at construction. The pile reference is transient, so an instance
 * restored from a stream can be neither redone nor inverted.
 */
package com.prilarex.cards.api.games;

import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.events.PileAddRemoveEvent;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.TableView;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.UUID;

public class PileAddOperation extends CardOperation {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is null after deserialization: performImpl then rejects, inverse throws,
     * and getPileId throws NullPointerException.
     */
    private final transient TablePileView pile;
    private final String partnership;
    private final UUID playerId;
    /**
     * Not final because readObject assigns a default before reading the stream.
     */
    private boolean system;

    public PileAddOperation(TableView tableView, TablePileView pile, boolean system) {
        super(UUID.randomUUID(), Pair.of(tableView.getId(), tableView.getSeqNo().toString()));
        this.pile = pile;
        this.partnership = null;
        this.playerId = null;
        this.system = system;
    }

    public PileAddOperation(TableView tableView, TablePileView pile, String partnership, boolean system) {
        super(UUID.randomUUID(), Pair.of(tableView.getId(), tableView.getSeqNo().toString()));
        this.pile = pile;
        // A null name is refused here; without this check, performImpl would treat the pile as
        // unowned.
        if (partnership == null) {
            throw new IllegalArgumentException();
        }
        this.partnership = partnership;
        this.playerId = null;
        this.system = system;
    }

    public PileAddOperation(TableView tableView, TablePileView pile, UUID playerId, boolean system) {
        super(UUID.randomUUID(), Pair.of(tableView.getId(), tableView.getSeqNo().toString()));
        this.pile = pile;
        if (playerId == null) {
            throw new IllegalArgumentException();
        }
        this.partnership = null;
        this.playerId = playerId;
        this.system = system;
    }

    /**
     * The default is set before defaultReadObject, so a stream holding the field keeps its flag,
     * while older data without it reads back as a system operation.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        system = true;
        stream.defaultReadObject();
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException {
        // Undo is handed to a PileRemoveOperation built from this one.
        if (pile == null) {
            throw new OperationNotInvertableException("Unable to invert");
        }
        return new PileRemoveOperation(this);
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) throws OperationRejectedException {
        if (pile == null) {
            throw new OperationRejectedException("Unable to redo operation");
        }
        TableView table = context.getTable();
        // Player ownership is tested first, then partnership; when neither is set, the pile goes
        // on the table with no owner.
        if (playerId != null) {
            // adds the pile to a player directly.
            Player player = context.getPlayer(playerId);
            table.addPile(player, pile);
        } else if (partnership != null) {
            table.addPile(partnership, pile);
        } else {
            table.addPile(pile);
        }
    }

    @Override
    protected void postPerformImpl(Game context, Iterable<? extends OperationTarget> targets) {
        // The table's sequence number is read here, after performImpl has added the pile.
        context.getEventBus().post(PileAddRemoveEvent.pileAddEvent(getId(), pile, playerId, partnership, context.getTable().getSeqNo().toString()));
    }

    @Override
    public boolean isSystemOperation() {
        return system;
    }

    UUID getPileId() {
        return pile.getId();
    }

    UUID getPlayerId() {
        return playerId;
    }

    String getPartnership() {
        return partnership;
    }
}
