/*
 * A positioned, drawable game object with a fixed id, whose mutable attributes all live in one
 * State snapshot. The public setters never change that snapshot themselves. Each one builds a
 * modified copy with a State.with* method and submits it, wrapped in a GameObjectChangeOperation
 * with a fresh id, through the game's operation processor. The package-private setState replaces
 * the snapshot wholesale, and getState exposes it to the same package.
 */
package com.prilarex.cards.impl.games;

import com.google.common.base.Objects;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameObject;
import com.prilarex.utils.geometry.Point2DFloat;
import com.prilarex.utils.geometry.Points;
import com.prilarex.utils.state.OperationRejectedException;
import com.prilarex.utils.state.StateNo;

import java.io.Serializable;
import java.util.UUID;

public class SimpleGameObject implements GameObject, Serializable {

    private static final long serialVersionUID = 1L;
    private final UUID id;
    /**
     * Swapped as a whole instead of edited field by field, so the getters always read from one
     * snapshot.
     */
    private State state;

    public SimpleGameObject(UUID id) {
        this(id, new State());
    }

    public SimpleGameObject(UUID id, State state) {
        this.id = id;
        this.state = state;
    }

    @Override
    public int getZOrder() {
        return state.zOrder;
    }

    @Override
    public Point2DFloat getOrigin() {
        return state.origin;
    }

    @Override
    public Point2DFloat getPosition() {
        return state.position;
    }

    @Override
    public String getAssetPath() {
        return state.assetPath;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public StateNo getSeqNo() {
        return state.seqNo;
    }

    public void setPosition(UUID principalId, Game game, Point2DFloat newPos, boolean systemOperation) throws OperationRejectedException {
        // Every request gets a new random id; UndoStack identifies operations by this id when it
        // removes undone entries.
        UUID opId = UUID.randomUUID();
        // The current state is left untouched here; the operation receives a copy that differs
        // only in position.
        GameObjectChangeOperation op = new GameObjectChangeOperation(opId, systemOperation, this, state.withPosition(newPos));
        game.getOperationProcessor().performOperation(principalId, game, op);
    }

    public void setOrigin(UUID principalId, Game game, Point2DFloat newOrigin, boolean systemOperation) throws OperationRejectedException {
        UUID opId = UUID.randomUUID();
        GameObjectChangeOperation op = new GameObjectChangeOperation(opId, systemOperation, this, state.withOrigin(newOrigin));
        game.getOperationProcessor().performOperation(principalId, game, op);
    }

    public void setAssetPath(UUID principalId, Game game, String newAssetPath, boolean systemOperation) throws OperationRejectedException {
        // Null-safe comparison: setting an unchanged path submits no operation at all. The
        // position and origin setters have no such check and always submit one.
        if (!Objects.equal(state.assetPath, newAssetPath)) {
            UUID opId = UUID.randomUUID();
            GameObjectChangeOperation op = new GameObjectChangeOperation(opId, systemOperation, this, state.withAssetPath(newAssetPath));
            game.getOperationProcessor().performOperation(principalId, game, op);
        }
    }

    State getState() {
        return state;
    }

    void setState(State newState) {
        this.state = newState;
    }

    /**
     * Snapshot of an object's mutable attributes. Each with* method returns a new copy with one
     * field changed and leaves the receiver as it was.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = 1L;

        Point2DFloat position;
        Point2DFloat origin;
        final StateNo seqNo;
        String assetPath;
        int zOrder;

        /**
         * Starts with the points from Points.newPoint2D, a new StateNo, a null asset path and
         * z-order 0.
         */
        public State() {
            position = Points.newPoint2D();
            origin = Points.newPoint2D();
            seqNo = new StateNo();
        }

        /**
         * Shares the point and path references but clones the sequence number, so each copy holds
         * its own StateNo object.
         */
        private State(State oldState) {
            this.position = oldState.position;
            this.origin = oldState.origin;
            this.assetPath = oldState.assetPath;
            this.seqNo = oldState.seqNo.clone();
            this.zOrder = oldState.zOrder;
        }

        public State withPosition(Point2DFloat newPos) {
            State newState = new State(this);
            newState.position = newPos;
            return newState;
        }

        public State withOrigin(Point2DFloat newOrigin) {
            State newState = new State(this);
            newState.origin = newOrigin;
            return newState;
        }

        public State withAssetPath(String newAssetPath) {
            State newState = new State(this);
            newState.assetPath = newAssetPath;
            return newState;
        }

        /**
         * In this class, nothing but this method changes zOrder; no setter on the object submits a
         * z-order change.
         */
        public State withZOrder(int zOrder) {
            State newState = new State(this);
            newState.zOrder = zOrder;
            return newState;
        }
    }
}
