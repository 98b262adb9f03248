/*
 * Adds a game object with a given state to the table as an invertible card operation whose single
 * target is the table, pinned to the table's sequence number. The public constructor reads the
 * table id and sequence number from the game; the package constructor takes them directly, which
 * is how a remove operation builds its inverse. performImpl creates the object and adds it to the
 * table, postPerformImpl posts an add message, and inverse yields a remove operation for the same
 * object id.
 */
package com.prilarex.cards.impl.games;

import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameObject;
import com.prilarex.cards.websocket.api.GameObjectAddRemoveMessage;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Arrays;
import java.util.UUID;

public class GameObjectAddOperation extends CardOperation {
    private static final long serialVersionUID = 1L;
    private final UUID gameObjectId;
    private final SimpleGameObject.State newState;
    private final boolean systemOperation;

    public GameObjectAddOperation(final UUID id, final boolean systemOperation,
                                  final Game game, final UUID gameObjectId,
                                  final SimpleGameObject.State newState) {
        // Captures the table's current sequence number as the state this operation expects to
        // start from.
        this(id, systemOperation, game.getTable().getId(), gameObjectId, game.getTable().getSeqNo().toString(), newState);
    }

    GameObjectAddOperation(final UUID opId, final boolean systemOperation,
                           final UUID tableId, final UUID gameObjectId,
                           final String tableSeqNo,
                           final SimpleGameObject.State newState) {
        // The target list holds exactly one pair, the table id with its expected sequence number.
        super(opId, Arrays.asList(Pair.of(tableId, tableSeqNo)));
        this.gameObjectId = gameObjectId;
        this.newState = newState;
        this.systemOperation = systemOperation;
    }

    @Override
    public boolean isSystemOperation() {
        return systemOperation;
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException {
        // The inverse keeps this operation's id and starts from the table sequence number that
        // this add leaves behind.
        return new GameObjectRemoveOperation(getId(), systemOperation, getTableId(), gameObjectId, getFinalStateNo(getTableId()).toString());
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) throws OperationRejectedException {
        // A fresh SimpleGameObject is built from the stored id and state each time the operation
        // is performed.
        GameObject go = new SimpleGameObject(gameObjectId, newState);
        context.getTable().addGameObject(go);
    }

    private UUID getTableId() {
        // The table is the first and only target id.
        return getTargetIds().iterator().next();
    }

    @Override
    protected void postPerformImpl(final Game context, final Iterable<? extends OperationTarget> targets) {
        GameObjectAddRemoveMessage msg = new GameObjectAddRemoveMessage();
        msg.setChangeId(getId());
        // The DTO is built from a new object with the same id and state, not from the instance
        // placed on the table.
        msg.setNewDto(GameObject.toDTO.apply(new SimpleGameObject(gameObjectId, newState)));
        // Reports the table sequence number from before the add.
        msg.setOldTableSeqNo(getInitialStateNo(getTableId()).toString());
        context.getEventBus().post(msg);
    }
}
