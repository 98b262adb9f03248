/*
 * Removes a game object from the table as an invertible operation whose single target is the table
 * at its current sequence number. performImpl removes the object and keeps its state in oldState,
 * the only mutable field. inverse needs that state to build an add operation that recreates the
 * object, so it works only after the removal has been performed. postPerformImpl posts a remove
 * message carrying the removed id.
 */
package com.prilarex.cards.impl.games;

import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameObject;
import com.prilarex.cards.impl.TableView;
import com.prilarex.cards.websocket.api.GameObjectAddRemoveMessage;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Arrays;
import java.util.UUID;

public class GameObjectRemoveOperation extends CardOperation {
    private static final long serialVersionUID = 1L;
    private final UUID gameObjectId;
    /**
     * Null until performImpl runs; not final because it is set during perform.
     */
    private SimpleGameObject.State oldState;
    private final boolean systemOperation;

    public GameObjectRemoveOperation(final UUID id, final boolean systemOperation, final Game game,
                                     final UUID gameObjectId) {
        this(id, systemOperation, game.getTable().getId(), gameObjectId, game.getTable().getSeqNo().toString());
    }

    GameObjectRemoveOperation(UUID opId, boolean systemOperation, UUID tableId, UUID gameObjectId, String tableSeqNo) {
        super(opId, Arrays.asList(Pair.of(tableId, tableSeqNo)));
        this.systemOperation = systemOperation;
        this.gameObjectId = gameObjectId;
    }

    @Override
    public boolean isSystemOperation() {
        return systemOperation;
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException {
        // Before the removal runs there is no state from which to recreate the object.
        if (oldState == null) {
            throw new IllegalStateException("Unable to invert uncommitted operation");
        }
        // The restoring add starts from the table sequence number this removal leaves behind.
        return new GameObjectAddOperation(getId(), systemOperation, getTableId(), gameObjectId, getFinalStateNo(getTableId()).toString(), oldState);
    }

    @Override
    protected void performImpl(final Game context, final Iterable<? extends OperationTarget> targets) throws OperationRejectedException {
        final TableView table = context.getTable();
        final GameObject gameObject = table.removeGameObject(gameObjectId);
        // As in the other operations, the assert is checked only when assertions are enabled; a
        // non-simple object otherwise fails at the cast.
        assert gameObject instanceof SimpleGameObject;
        oldState = ((SimpleGameObject) gameObject).getState();
   }

    @Override
    protected void postPerformImpl(final Game context, final Iterable<? extends OperationTarget> targets) {
        final GameObjectAddRemoveMessage msg = new GameObjectAddRemoveMessage();
        msg.setChangeId(getId());
        msg.setRemove(true);
        msg.setRemovedId(gameObjectId);
        // Reports the table sequence number from before the removal.
        msg.setOldTableSeqNo(getInitialStateNo(getTableId()).toString());
        context.getEventBus().post(msg);
    }

    private UUID getTableId() {
        return getTargetIds().iterator().next();
    }
}
