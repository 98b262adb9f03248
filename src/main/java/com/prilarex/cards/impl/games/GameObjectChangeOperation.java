/*
 * Replaces the state of one simple game object as an invertible operation whose target is that
 * object at its current sequence number. The public constructor snapshots the object's current
 * state as oldState; the private constructor builds the inverse by swapping old and new states and
 * starting from this operation's final state map. performImpl looks the object up by id and sets
 * the new state, and postPerformImpl posts the new position and asset path.
 */
package com.prilarex.cards.impl.games;

import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.websocket.api.GameObjectChangedMessage;
import com.prilarex.utils.Pair;
import com.prilarex.utils.state.Operation;
import com.prilarex.utils.state.OperationNotInvertableException;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class GameObjectChangeOperation extends CardOperation {
    private static final long serialVersionUID = 1L;
    private final boolean systemOperation;
    private final SimpleGameObject.State newState;
    private final SimpleGameObject.State oldState;

    public GameObjectChangeOperation(UUID opId,
                                     boolean systemOperation,
                                     SimpleGameObject gameObject,
                                     SimpleGameObject.State newState) {
        super(opId, Pair.of(gameObject.getId(), gameObject.getSeqNo().toString()));
        this.systemOperation = systemOperation;
        this.newState = newState;
        // Read at construction time, so the inverse restores the state as it was when this
        // operation was built.
        this.oldState = gameObject.getState();
    }

    private GameObjectChangeOperation(GameObjectChangeOperation inverse) {
        // The inverse keeps the same operation id and expects the state this operation produced.
        super(inverse.getId(), inverse.finalStateMap());
        this.systemOperation = inverse.systemOperation;
        this.newState = inverse.oldState;
        this.oldState = inverse.newState;
    }

    @Override
    public boolean isSystemOperation() {
        return this.systemOperation;
    }

    @Override
    public Operation<OperationTarget, Game> inverse() throws OperationNotInvertableException {
        return new GameObjectChangeOperation(this);
    }

    @Override
    protected void performImpl(Game context, Iterable<? extends OperationTarget> targets) throws OperationRejectedException {
        OperationTarget target = context.getTarget(getGameObjectId());
        // The assert is checked only when assertions are enabled; otherwise a target of another
        // type fails with a ClassCastException on the cast below.
        assert (target instanceof SimpleGameObject);
        ((SimpleGameObject) target).setState(newState);
    }

    private UUID getGameObjectId() {
        return getTargetIds().iterator().next();
    }

    @Override
    protected void postPerformImpl(final Game context, final Iterable<? extends OperationTarget> targets) {
        GameObjectChangedMessage msg = new GameObjectChangedMessage();
        msg.setChangeId(getId());
        UUID targetId = getGameObjectId();
        msg.setTargetId(targetId);
        // Reports the object's sequence number from before the change.
        msg.setTargetSeqNo(getInitialStateNo(targetId).toString());
        // Coordinates are rounded to the nearest whole number, so 10.5 becomes 11 and 10.4 becomes
        // 10.
        msg.setX(Math.round(newState.position.getX()));
        msg.setY(Math.round(newState.position.getY()));
        msg.setAssetPath(newState.assetPath);
        context.getEventBus().post(msg);
    }
}
