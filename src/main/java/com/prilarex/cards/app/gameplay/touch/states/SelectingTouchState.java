/*
 * Tracks a touch that began on a pile card: the touched card's index becomes the selection start,
 * and later drags either extend the selection along the pile's length or move the selection toward
 * another pile or a new one. Each time the selection start changes, an allowed-gestures request is
 * sent, and its reply in onAllowedGestures sets whether drag-and-drop may start and the lowest
 * allowed selection start. A PieMenuLauncher timer is posted on touch-down and cancelled on any
 * drag, a second finger, or finish.
 */
package com.prilarex.cards.app.gameplay.touch.states;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.google.common.base.Functions;
import com.prilarex.cards.app.gameplay.AbstractPileRenderable;
import com.prilarex.cards.app.gameplay.CardRenderable;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.PileRenderable;
import com.prilarex.cards.app.gameplay.SimpleCardRenderable;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.touch.TouchHandler;
import com.prilarex.cards.rest.api.AllowedGesturesDTO;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.GameTypeDTO;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectingTouchState extends AbstractDraggingTouchState implements AllowedGestureHandler {
    private static final Logger log = Logger.getLogger(SelectingTouchState.class.getName());
    /**
     * Delayed task posted 750 ms after touch-down by the first constructor. Its touchDownExpired
     * flag tells onFinishImpl whether the menu already fired.
     */
    private final PieMenuLauncher onTouchDownExpired;
    /**
     * Gates the switch to DragAndDropTouchState. It is cleared by preventDragAndDrop or by a reply
     * with neither gesture targets nor target hints.
     */
    private boolean dragAllowed = true;
    /**
     * Once set, drags stop extending the selection and go to drop-target handling instead. It is
     * set by the copy constructor, or by moving 24 dp sideways from the pile's lane.
     */
    private boolean extendingFinished = false;
    /**
     * The latest allowed-gestures request, kept so it can be cancelled when a newer selection
     * start is checked.
     */
    private CheckAllowedGestures pendingCheck;

    public SelectingTouchState(CardRenderable card, GameController controller, MotionEvent pointerDownEvent, Matrix invertedTransform) {
        super(card, controller, pointerDownEvent, invertedTransform);
        final PileRenderable pile = getPile();
        pile.setSelectionStart(pile.getCards().indexOf(card));
        checkAllowedGestures();
        // Resets the lower bound to 0 until the allowed-gestures reply raises it.
        card.getParentPile().setMinSelectionStart(0, false);
        final float[] viewRelCoords = new float[] {pointerDownCoords.x, pointerDownCoords.y};
        // Maps the pointer from pile-local coordinates to root coordinates so the pie menu opens
        // under the finger.
        pile.getChildToRoot().mapPoints(viewRelCoords);
        onTouchDownExpired = new PieMenuLauncher(controller, viewRelCoords, pile);
        handler.postDelayed(onTouchDownExpired, 750);
        // Fetches the pile's extended actions in parallel with the timer. The result goes to the
        // launcher's onActionsReceived.
        controller.getGameClient().getPileClient(pile.getPile()).getExtendedActions().submit(onTouchDownExpired.onActionsReceived);
    }

    /**
     * Entered from another dragging state, so extension counts as finished and no pie-menu timer
     * is posted. Selected cards have their zoom reset to 1.
     */
    public SelectingTouchState(AbstractDraggingTouchState previousState) {
        super(previousState);
        extendingFinished = true;
        float[] viewRelCoords = new float[] {pointerDownCoords.x, pointerDownCoords.y};
        final PileRenderable pile = getPile();
        pile.getChildToRoot().mapPoints(viewRelCoords);
        onTouchDownExpired = new PieMenuLauncher(getController(), viewRelCoords, pile);
        checkAllowedGestures();
        pile.setMinSelectionStart(0, false);
        for (SimpleCardRenderable renderable : getSelection()) {
            renderable.setZoom(1,true);
        }
    }

    @Override
    public void onFinishImpl() {
        getController().setHighlighted(null);
        // If the pie menu already fired, collapse the selection so that start equals end.
        if (onTouchDownExpired.touchDownExpired) {
            getPile().setSelectionStart(getPile().getSelectionEnd());
        }
        handler.removeCallbacks(onTouchDownExpired);
        onTouchDownExpired.cancel();
        // No successor state means the gesture is over, so the hand is shown again and the
        // selection is collapsed.
        if (getNextState() == null) {
            getController().setHandHidden(false);
            getPile().setSelectionStart(getPile().getSelectionEnd());
        }
        getPile().setCutMode(false);
    }

    @Override
    protected void onSecondFingerDown(MotionEvent event) {
        handler.removeCallbacks(onTouchDownExpired);
        onTouchDownExpired.cancel();
        getController().setHandHidden(true);

        // If the second finger does not start a rotation or zoom, the whole pile from index 0 is
        // selected and rechecked.
        if (!maybeStartRotationOrZoom(event)) {
            getPile().setSelectionStart(0);
            checkAllowedGestures();
        }
    }

    @Override
    protected boolean maybeStartRotationOrZoom(MotionEvent event) {
        // With nothing selected and no rotation in progress, the top card (index size - 1) is
        // selected so the gesture has a target. This is skipped when the minimum selection start
        // is past the last card.
        if (!getFingerState().contains(TouchHandler.FingerState.ROTATING) && getSelection().isEmpty()) {
            List<? extends SimpleCardRenderable> cards = getPile().getCards();
            if (!cards.isEmpty() && getPile().getMinSelectionStart() < cards.size()) {
                getPile().setSelectionStart(cards.size() - 1);
            }
        }
        return super.maybeStartRotationOrZoom(event);
    }

    @Override
    protected void onMove(MotionEvent event) {
        super.onMove(event);
        maybeAdjustRotationOrZoom(event);
    }

    @Override
    protected void onDrag(MotionEvent event, MotionEvent.PointerCoords currentCoords) {
        handler.removeCallbacks(onTouchDownExpired);
        onTouchDownExpired.cancel();
        // Two fingers dragging without rotating or zooming widen the selection to the whole pile.
        if (!isRotating() && !isZooming() && event.getPointerCount() == 2 &&
                getSelectionStart() != 0) {
            getPile().setSelectionStart(0);
            checkAllowedGestures();
        }
        // The card's initial position plus the finger's displacement. For example, initial x 100,
        // down x 120 and current x 150 give 130.
        float computedX = initialCardPos.x - pointerDownCoords.x + currentCoords.x;
        float computedY = initialCardPos.y - pointerDownCoords.y + currentCoords.y;
        Renderable hit;
        // Takes the top unselected renderable under the finger, then maps it to its owning pile.
        Iterator<Renderable> hits = computeDragHits(currentCoords, Functions.<Renderable>identity(),
                notSelected, dragOrdering, false).iterator();
        hit = hits.hasNext() ? cardsToPiles.apply(hits.next()) : null;
        // Treated as moving the selection instead of extending it when extension has finished,
        // when hovering a pile with an empty selection (start == size), with more than one
        // pointer, or when the drag leaves the pile's lengthwise lane.
        if (extendingFinished || ((hit instanceof AbstractPileRenderable) && getSelectionStart() == getPile().getCards().size())
                || event.getPointerCount() != 1 || !isLengthwaysDrag(computedX, computedY)) {
            if (withDifferentParent.apply(hit) && (hit instanceof AbstractPileRenderable)) {
                if (dragAllowed) {
                    setNextState(new DragAndDropTouchState(this, (AbstractPileRenderable) hit));
                }
            }
            else if (hit == null && NewPileDragState.canEnter(getController())) {
                setNextState(new NewPileDragState(this, NewPileDragState.DEFAULT_STATE_BUILDER));
            }
            // The selection keeps following the finger even when no state change was chosen.
            maybeFinishExtending(computedX, computedY);
            translateSelection();
            updateGestureTargets();
        }
        else {
            final PileRenderable pile = getPile();
            // Raises the touched card to the top z-order while the selection is extended.
            card.setZOrder(pile.getPile().getCards().size() - 1);
            int currentSelectionStart = getSelectionStart();
            int newSelectionStart = pile.extendPileTo(computedX, computedY);
            // A new start is taken only if it changed and is not below the minimum. With a minimum
            // of 3, a computed 2 is ignored.
            if (newSelectionStart != currentSelectionStart && newSelectionStart >= pile.getMinSelectionStart()) {
                getPile().setSelectionStart(newSelectionStart);
                checkAllowedGestures();
            }
        }
    }

    @Override
    protected void onFingerUp(MotionEvent event) {
        super.onFingerUp(event);
        maybeCommitRotate(event);
    }

    private void checkAllowedGestures() {
        final int selectionStart = getSelectionStart();
        final int pileSize = getPile().getPile().getCards().size();
        log.log(Level.FINER, "Check pileSize {0} >= {1}", new Object[]{selectionStart, pileSize});
        // Only checks a non-empty selection. The target runs from the selection start to
        // INDEX_AFTER_TOP.
        if (selectionStart < pileSize) {
            final CardExpressionDTO pileTarget = new CardExpressionDTO(getPile().getPile(), selectionStart, CardExpressionDTO.INDEX_AFTER_TOP);
            log.log(Level.FINE, "Check allowed gestures {0}", pileTarget);
            CheckAllowedGestures checkRequest = new CheckAllowedGestures(pileTarget, getController().getActivity(), getController(), getPile().getPile().getId());
            if (pendingCheck != null) {
                pendingCheck.cancel();
            }
            pendingCheck = checkRequest;
            getController().getGameClient().getAllowedGestures(pileTarget).
                    submit(checkRequest);
        }
    }

    @Override
    public void onAllowedGestures(AllowedGesturesDTO allowedGestures) {
        // Replies arriving after this state stopped being live do not change drag permission or
        // the selection bound, but are still passed to super.
        if (isLive()) {
            dragAllowed =  !allowedGestures.getGestureTargets().isEmpty() || !allowedGestures.getTargetHints().isEmpty();
            getPile().setMinSelectionStart(allowedGestures.getMinAllowedSourceIndex(), true);
        }
        super.onAllowedGestures(allowedGestures);
    }

    @Override
    protected void onRelease(MotionEvent event, MotionEvent.PointerCoords pointerCoords) {
        // Selected cards snap back only if a drag actually moved them.
        if (isDragging()) {
            cleanupPile();
        }
        endTouch();
    }

    @Override
    protected void onClick(MotionEvent.PointerCoords pointerCoords, MotionEvent event) {
        String defaultAction = getPile().getPile().getDefaultAction();
        // The pile's default action takes precedence: the card is highlighted, the action
        // performed, and the touch ended.
        if (defaultAction != null) {
            getController().setHighlighted(card);
            final PileRenderable pile = getPile();

            getController().performAction(pile.getPile(), defaultAction);
            endTouch();
        }
        else if (!getSelection().isEmpty() && getSelectionStart() == getPile().getPile().getCards().size() - 1) {
            setNextState(new DoubleTappingTouchState(this, getPile()));
        }
    }

    private void cleanupPile() {
        for (SimpleCardRenderable card : getSelection()) {
            getController().animateCardSnapBack(card);
        }
    }

    @Override
    public void cancelTouch() {
        cleanupPile();
        getController().cancelTouch();
    }

    public void preventDragAndDrop() {
        dragAllowed = false;
    }

    /**
     * Checks whether the finger has moved at least 24 dp across the pile's lane: along Y for EAST,
     * WEST and STACK, and along X for NORTH and SOUTH. At density 2 that is 48 px. The flag is
     * OR-ed in, so it never resets.
     */
    private void maybeFinishExtending(float computedX, float computedY) {
        if (!extendingFinished) {
            final float originX = card.getBounds().centerX();
            final float originY = card.getBounds().centerY();
            float density = getController().getContext().getResources().getDisplayMetrics().density;
            boolean finished = false;
            final PileRenderable pile = getPile();
            switch (pile.getPile().getPileOrientation()) {
                case EAST:
                    finished = Math.abs(computedY - originY) >= 24 * density;
                    break;
                case NORTH:
                    finished = Math.abs(computedX - originX) >= 24 * density;
                    break;
                case SOUTH:
                    finished = Math.abs(computedX - originX) >= 24 * density;
                    break;
                case WEST:
                    finished = Math.abs(computedY - originY) >= 24 * density;
                    break;
                case STACK:
                    finished = Math.abs(computedY - originY) >= 24 * density;
                    break;
            }
            extendingFinished |= finished;
        }
    }

    /**
     * True when the finger moves in the pile's growth direction while staying within 24 dp of the
     * card centre sideways. For STACK this needs leftward motion plus either cut mode or bit
     * 0x4000 of the game type's supported features. If the game type is null, only cut mode allows
     * it, and unlisted orientations return false.
     */
    private boolean isLengthwaysDrag(float computedX, float computedY) {
        boolean result = false;
        boolean cutAllowed = false;
        final GameTypeDTO gameType = getController().getGameType();
        if (gameType != null) {
            cutAllowed |= (gameType.getSupportedFeatures() & 0x4000) != 0;
        }
        final float originX = card.getBounds().centerX();
        final float originY = card.getBounds().centerY();
        float density = getController().getContext().getResources().getDisplayMetrics().density;
        final PileRenderable pile = getPile();
        switch (pile.getPile().getPileOrientation()) {
            case NORTH:
                result = computedY < originY && Math.abs(computedX - originX) < 24 * density;
                break;
            case EAST:
                result = computedX > originX && Math.abs(computedY - originY) < 24 * density;
                break;
            case SOUTH:
                result = computedY > originY && Math.abs(computedX - originX) < 24 * density;
                break;
            case WEST:
                result = computedX < originX && Math.abs(computedY - originY) < 24 * density;
                break;
            case STACK:
                result = (cutAllowed || pile.isCutMode()) && computedX < originX && Math.abs(computedY - originY) < 24 * density;
                break;
            default:
                result = false;
        }
        return result;

    }

    /**
     * Narrows the inherited pile to PileRenderable, which this state's selection calls need.
     */
    @Override
    protected PileRenderable getPile() {
        return (PileRenderable) super.getPile();
    }
}
