/*
 * Drags a selection of cards, from the selection start to the top of the source pile, across the
 * table. Each drag hit-tests the finger against renderables that are not selected and maps a card
 * hit to its pile. A pile other than the source becomes the target, and the server is asked
 * whether the gesture is allowed there; if so the target is highlighted. Depending on the hit, the
 * drag can also fall back to SelectingTouchState or move to NewPileDragState over empty table.
 * Release sends the gesture to the target, and any failure or non-success reply animates the cards
 * back. A second finger rotates or zooms through inherited helpers, and a committed rotation
 * advances the expression's sequence number.
 */
package com.prilarex.cards.app.gameplay.touch.states;

import android.view.MotionEvent;

import com.google.common.base.Functions;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.app.gameplay.AbstractPileRenderable;
import com.prilarex.cards.app.gameplay.HandRenderable;
import com.prilarex.cards.app.gameplay.SimpleCardRenderable;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.client.PileClient;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.ErrorDTO;
import com.prilarex.utils.state.StateNo;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Response;

public class DragAndDropTouchState extends AbstractDraggingTouchState implements AllowedGestureHandler {
    private static final Logger log = Logger.getLogger(DragAndDropTouchState.class.getName());
    /**
     * Source pile from the selection start to INDEX_AFTER_TOP; its sequence number is advanced
     * after a committed rotate.
     */
    private final CardExpressionDTO sourceExpr;
    /**
     * null while no pile is targeted.
     */
    private AbstractPileRenderable targetPile;

    public DragAndDropTouchState(SelectingTouchState previousState, AbstractPileRenderable pile) {
        super(previousState);
        this.sourceExpr = new CardExpressionDTO(previousState.getPile().getPile(),
                getSelectionStart(), CardExpressionDTO.INDEX_AFTER_TOP);
        setTarget(pile);
    }

    public DragAndDropTouchState(AbstractDraggingTouchState previousState, AbstractPileRenderable targetPile) {
        super(previousState);
        this.sourceExpr = new CardExpressionDTO(previousState.getPile().getPile(), getSelectionStart(), CardExpressionDTO.INDEX_AFTER_TOP);
        setTarget(targetPile);
    }

    @Override
    public void onFinishImpl() {
        // Cleanup runs only when no next state was chosen; otherwise drag offsets, hand visibility
        // and selection are left as they are for the next state.
        if (getNextState() == null) {
            for (SimpleCardRenderable c : getSelection()) {
                c.resetDragOffsetMatrix();
            }
            getController().setHandHidden(false);
            getPile().setSelectionStart(getPile().getSelectionEnd());
        }
        // The highlight is cleared in either case.
        getController().setHighlighted(null);
    }

    @Override
    protected void onStartImpl() {
        getController().setHandHidden(!(targetPile instanceof HandRenderable));
    }

    private void setTarget(AbstractPileRenderable pile) {
        // Runs before the null check, so a null target also hides the hand; only a hand target
        // shows it.
        getController().setHandHidden(!(pile instanceof HandRenderable));
        if (pile != null) {
            log.log(Level.FINE, "Set drag target to {0}", pile.getPile().getName());
            targetPile = pile;
            AbstractPileRenderable requestedTarget = pile;
            PileClient targetPileClient = getController().getGameClient().getPileClient(pile.getPile());
            updateGestureTargets();
            // The reply is asynchronous, so it is ignored once this state is no longer live.
            // Success highlights the pile's drop target, and a 409 invalidates both target and
            // source piles.
            targetPileClient.canPerformGesture(sourceExpr, pile.getPile().getSeqNo(), CardExpressionDTO.INDEX_AFTER_TOP)
                    .submit(new SimpleMainThreadCallback<Response>(getController().getActivity()) {
                        @Override
                        protected void completedImpl(Response response) {
                            if (isLive()) {
                                if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL &&
                                        pile == requestedTarget) {
                                    getController().setHighlighted(pile.getDropTargetRenderable());
                                } else if (response.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                                    getController().invalidatePileState(pile.getPile().getId());
                                    getController().invalidatePileState(sourceExpr.getSourcePileId());
                                }
                            }
                        }
                    });

        }
    }

    @Override
    protected void onMove(MotionEvent event) {
        super.onMove(event);

        maybeAdjustRotationOrZoom(event);
    }

    @Override
    protected void onFingerUp(MotionEvent event) {
        super.onFingerUp(event);
        UUID uuidIfCommittedRotate = maybeCommitRotate(event);
        if (uuidIfCommittedRotate != null) {
            // A committed rotate changes the source pile, so the expected sequence number is moved
            // on by that change's UUID to stay in step for the later gesture.
            sourceExpr.setSourceSeqNo(StateNo.fromString(sourceExpr.getSourceSeqNo()).afterChange(uuidIfCommittedRotate).toString());
        }
    }

    @Override
    protected void onDrag(MotionEvent event, MotionEvent.PointerCoords coords) {
        // Takes the first hit in dragOrdering among unselected renderables; cardsToPiles turns a
        // card hit into its pile.
        Iterator<Renderable> dropTargetIter = computeDragHits(coords, Functions.identity(), notSelected, dragOrdering, false).iterator();
        Renderable dropTarget;
        if (dropTargetIter.hasNext()) {
            dropTarget = cardsToPiles.apply(dropTargetIter.next());
        } else {
            dropTarget = null;
        }
        AbstractPileRenderable newTarget;
        // Only reacts when the hit differs from the current target.
        if (dropTarget != targetPile) {
            // When withDifferentParent holds for the new hit, the old highlight and target are
            // dropped before any retargeting.
            if (withDifferentParent.apply(dropTarget)) {
                getController().setHighlighted(null);
                setTarget(null);
            }
            // Any pile except the dragged card's own pile becomes the new target.
            if (dropTarget instanceof AbstractPileRenderable && dropTarget != card.getParentPile()) {
                newTarget = (AbstractPileRenderable) dropTarget;
                setTarget(newTarget);
            } else if (!withDifferentParent.apply(dropTarget)) {
                // escape out of touch
                setNextState(new SelectingTouchState(this));
            } else if (dropTarget == null) {
                // Over empty table, the drag becomes a new-pile drag if that is allowed, and
                // otherwise falls back to selecting.
                if (NewPileDragState.canEnter(getController())) {
                    setNextState(new NewPileDragState(this, NewPileDragState.DEFAULT_STATE_BUILDER));
                } else {
                    setNextState(new SelectingTouchState(this));
                }
            }
        }

        // The selection follows the finger on every drag, whether or not the target changed.
        translateSelection();
        updateGestureTargets();
    }

    @Override
    protected void onSecondFingerDown(MotionEvent event) {
        super.onSecondFingerDown(event);

        maybeStartRotationOrZoom(event);
    }

    @Override
    protected void onRelease(MotionEvent event, MotionEvent.PointerCoords coords) {
        if (targetPile != null) {
            PileClient targetPileClient = getController().getGameClient().getPileClient(targetPile.getPile());

            List<? extends SimpleCardRenderable> selection = getSelection();
            for (SimpleCardRenderable c : selection) {
                // Cards are pinned at their current drag offset and boosted in z-order so they
                // stay visibly on top where dropped while the request is pending.
                float offsetX = c.getOffsetX();
                float offsetY = c.getOffsetY();
                c.setXY(offsetX, offsetY);
                c.setBoostZOrder(true);
            }
            int targetIndex = targetPile.getGestureTarget();
            if (targetIndex == -1) {
                targetIndex = -3;
            }
            targetPileClient.performGesture(sourceExpr, UUID.randomUUID(), targetPile.getPile().getSeqNo(), targetIndex)
                    .submit(new SimpleMainThreadCallback<Response>(getController().getActivity()) {
                @Override
                protected void completedImpl(Response response) {
                    // A 409 invalidates both piles; any non-success status, 409 included, then
                    // snaps the cards back.
                    if (response.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                        getController().invalidatePileState(targetPile.getPile().getId());
                        getController().invalidatePileState(sourceExpr.getSourcePileId());
                    }
                    if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                        if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
                            try {
                                // A 403 shows the server's user message if the body can be read; a
                                // ProcessingException is ignored and the snap-back still happens.
                                ErrorDTO error = response.readEntity(ErrorDTO.class);
                                if (error != null) {
                                    getController().postMessage(error.getUserMessage());
                                }
                            } catch (ProcessingException ignored) {}
                        }
                        // move the cards back
                        failedImpl(null);
                    }
                }

                @Override
                protected void failedImpl(Throwable throwable) {
                    // Also reached with a null throwable for non-success replies; it re-lays out
                    // the source pile, animates each selected card home and removes its z boost.
                    card.getParentPile().validateLayout();
                    for (SimpleCardRenderable card : selection) {
                        getController().animateCardSnapBack(card);
                        card.setBoostZOrder(false);
                    }
                }
            });
        }
        // The touch ends at once; the server reply is handled later on the main thread.
        endTouch();
    }

    @Override
    public void cancelTouch() {
        super.endTouch();
    }
}
