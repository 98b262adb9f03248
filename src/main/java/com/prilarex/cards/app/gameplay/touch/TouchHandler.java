/*
 * Base touch state that turns the MotionEvents of one gesture into callbacks for subclasses. Each
 * event is copied, mapped through transformMatrix and dispatched. Moves call onMove, and onDrag
 * once past a density-scaled threshold; the last finger up calls onRelease and possibly onClick; a
 * second finger calls onSecondFingerDown. onTouchEvent returns the state for the next event: this
 * by default, null after a drag or long move ends, or whatever a callback set through setNextState
 * or endTouch. The copy constructor carries position, timing, finger id and a cloned flag set into
 * a successor state.
 */
package com.prilarex.cards.app.gameplay.touch;

import android.graphics.Matrix;
import android.os.Handler;
import android.view.MotionEvent;

import com.prilarex.cards.app.gameplay.GameController;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

public class TouchHandler implements TouchState {
    public enum FingerState { DRAGGING, ROTATING, ZOOMING};

    /**
     * Tracks the first finger in transformed coordinates and keeps its last value when that finger
     * is absent from an event.
     */
    protected final MotionEvent.PointerCoords currentCoords = new MotionEvent.PointerCoords();
    protected final MotionEvent.PointerCoords pointerDownCoords = new MotionEvent.PointerCoords();
    private final GameController controller;
    private long fingerDownTime;
    protected int firstFingerId;
    protected final Handler handler;
    /**
     * Flags build up over the gesture; this class adds DRAGGING but never removes it, so once it
     * is set every later move calls onDrag.
     */
    private EnumSet<FingerState> fingerState = EnumSet.noneOf(FingerState.class);
    private final Matrix transformMatrix;
    /**
     * True only inside onTouchEvent, which lets endTouch choose between setting the return value
     * and clearing the controller's touch directly.
     */
    private boolean handlingEvent = false;
    private boolean live;
    /** the next state to transition to */
    private TouchState nextState;

    public TouchHandler(final GameController controller,
                        final MotionEvent pointerDownEvent, Matrix transformMatrix) {
        this.controller = controller;
        this.fingerDownTime = new Date().getTime();
        // Coordinates come from pointer index 0 while the id comes from the action index; for an
        // ACTION_DOWN both are the single pointer.
        pointerDownEvent.getPointerCoords(0, pointerDownCoords);
        final int firstFingerIdx = pointerDownEvent.getActionIndex();
        firstFingerId = pointerDownEvent.getPointerId(firstFingerIdx);
        handler = new Handler();
        this.live = true;
        this.transformMatrix = transformMatrix;
    }

    /**
     * transformMatrix is shared with the previous state, while fingerState is cloned so the two
     * states' flags diverge; currentCoords and nextState start fresh.
     */
    public TouchHandler(TouchHandler previousState) {
        this.controller = previousState.controller;
        this.pointerDownCoords.copyFrom(previousState.pointerDownCoords);
        this.fingerDownTime = previousState.fingerDownTime;
        this.firstFingerId = previousState.firstFingerId;
        this.fingerState = previousState.fingerState.clone();
        this.handler = new Handler();
        this.live = true;
        this.transformMatrix = previousState.transformMatrix;
    }

    public static boolean isPointerDown(MotionEvent event) {
        return event.getPointerCount() > 0 &&
                event.getActionMasked() == 0;
    }

    /**
     * Thresholds are in dp and are multiplied by display density; at density 2, 8 dp is 16 pixels.
     */
    public static final float DRAG_THRESHOLD_DPS = 8;

    public static final float CLICK_THRESHOLD_DPS = 8;

    public static final float PILE_SELECT_DRAG_THRESHOLD_DPS = 24;

    protected static final long HOLD_DOWN_DELAY_MS = 750;

    public static final int DOUBLE_TAP_WAIT_MS = 400;
    public static final int HOLD_WAIT_MS = 200;

    /** Length of the lever arm used for rotation snapping */
    protected static final float ROT_SNAP_LEVER_LENGTH_DP = 80;
    protected static final float ZOOM_SNAP_LENGTH_DP = 24;

    /**
     * Restarts measurement from a new point, so later drag and click distances and the click timer
     * use these values.
     */
    protected void setPointerDown(MotionEvent.PointerCoords coords, int pointerId) {
        pointerDownCoords.copyFrom(coords);
        currentCoords.copyFrom(coords);
        firstFingerId = pointerId;
        fingerDownTime = new Date().getTime();
    }

    @Override
    public final void onFinish() {
        live = false;
        onFinishImpl();
    }

    @Override
    public final void onStart() {
        onStartImpl();
    }

    protected void onStartImpl() {}

    protected void onSecondFingerDown(MotionEvent event) {}

    protected void onFinishImpl() {}

    protected void onRelease(MotionEvent e, MotionEvent.PointerCoords coords) {
    }

    protected void onClick(MotionEvent.PointerCoords pointerCoords, MotionEvent e) {
    }

    protected void onDrag(MotionEvent e, MotionEvent.PointerCoords coords) {}

    protected void onFingerDown(MotionEvent event) {}

    protected void onFingerUp(MotionEvent event) {}

    protected Set<FingerState> getFingerState() { return fingerState; }
    protected boolean isDragging() { return fingerState.contains(FingerState.DRAGGING); }
    protected boolean isRotating() { return fingerState.contains(FingerState.ROTATING); }
    protected boolean isZooming() { return fingerState.contains(FingerState.ZOOMING); }

    protected void setRotating(boolean b) {
        if (b)
            fingerState.add(FingerState.ROTATING);
        else
            fingerState.remove(FingerState.ROTATING);
    }

    protected void setZooming(boolean b) {
        if (b)
            fingerState.add(FingerState.ZOOMING);
        else
            fingerState.remove(FingerState.ZOOMING);
    }

    @Override
    public final TouchState onTouchEvent(final MotionEvent untransformedEvent) {
        final MotionEvent event = MotionEvent.obtain(untransformedEvent);
        try {
            event.transform(transformMatrix);
            handlingEvent = true;
            try {
                // Defaults to staying in this state; the callbacks below may replace it through
                // setNextState or endTouch.
                nextState = this;

                // findPointerIndex returns -1 for an absent id, the same value as
                // INVALID_POINTER_ID.
                final int firstFingerIdx = event.findPointerIndex(firstFingerId);
                if (firstFingerIdx != MotionEvent.INVALID_POINTER_ID) {
                    event.getPointerCoords(firstFingerIdx, currentCoords);
                }

                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    onFingerUp(event);
                    if (event.getPointerCount() == 1) {
                        if (isDragging() ||
                                distance(pointerDownCoords, currentCoords) >= getDensity() * CLICK_THRESHOLD_DPS) {
                            // Set before onRelease, so onRelease can still pick a different
                            // successor.
                            nextState = null;
                            onRelease(event, currentCoords);
                        } else {
                            onRelease(event, currentCoords);
                            // At density 2, a finger lifted after 150 ms with 5 px of travel,
                            // under the 16 px threshold, gets onRelease then onClick; after 300 ms
                            // it gets only onRelease.
                            if (new Date().getTime() - fingerDownTime < HOLD_WAIT_MS) {
                                // Zeroing the timestamp makes any later up in this handler fail
                                // the time test unless an ACTION_DOWN resets it.
                                fingerDownTime = 0;
                                onClick(currentCoords, event);
                            }
                        }
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    onFingerUp(event);
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    onMove(event);

                    // Starts dragging once travel is strictly greater than the threshold, whereas
                    // the release test uses at least; from then on every move calls onDrag.
                    if (isDragging() || !fingerState.contains(FingerState.DRAGGING) &&
                            distance(currentCoords, pointerDownCoords) > getDensity() * DRAG_THRESHOLD_DPS) {
                        fingerState.add(FingerState.DRAGGING);
                        onDrag(event, currentCoords);
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    fingerDownTime = new Date().getTime();
                    onFingerDown(event);
                } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    // Fires only on the pointer that brings the count to exactly two; a third
                    // finger is ignored here.
                    if (event.getPointerCount() == 2) {
                        onSecondFingerDown(event);
                    }
                }
            } finally {
                handlingEvent = false;
            }
            return nextState;
        } finally {
            // The transformed copy from obtain is recycled on every path, including exceptions.
            event.recycle();
        }
    }

    protected void onMove(MotionEvent event) {
    }

    public GameController getController() {
        return controller;
    }

    private float getDensity() {
        return controller.getContext().getResources().getDisplayMetrics().density;
    }


    private static double distance(MotionEvent.PointerCoords p1, MotionEvent.PointerCoords p2) {
        return Math.sqrt(
                (p2.x - p1.x) * (p2.x - p1.x) +
                        (p2.y - p1.y) * (p2.y - p1.y));
    }

    public MotionEvent.PointerCoords getCurrentCoords() {
        return currentCoords;
    }

    public MotionEvent.PointerCoords getPointerDownCoords() {
        return pointerDownCoords;
    }

    /**
     * Inside onTouchEvent, clearing nextState makes it return null; outside, the controller is
     * told directly.
     */
    public final void endTouch() {
        if (handlingEvent) {
            setNextState(null);
        } else {
            controller.setTouch(null);
        }
    }

    public void setNextState(TouchState touchState) {
        this.nextState = touchState;
    }

    public TouchState getNextState() {
        return nextState;
    }

    public boolean isLive() {
        return live;
    }
}
