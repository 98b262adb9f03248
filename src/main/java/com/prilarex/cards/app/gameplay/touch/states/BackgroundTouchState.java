/*
 * Turns touches on the empty table into panning, two-finger pinch zooming, and a double tap that
 * resets to the zoomed-out view. Each drag recomputes pan and zoom from the values saved when the
 * current set of fingers went down, plus how far the fingers have moved since, and hands them to
 * the pan/zoom controller. The controller's applyPanZoom is called whenever a second finger goes
 * down or one of two fingers lifts, and again when the state finishes; after each of these the
 * base pan is read again. A first click keeps this state alive for 400 ms so a second tap can
 * arrive, and a timer ends the touch if none does.
 */
package com.prilarex.cards.app.gameplay.touch.states;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.touch.TouchHandler;
import com.prilarex.util.android.MotionEvents;

import java.util.Date;

public class BackgroundTouchState extends TouchHandler {
    /**
     * -1 means only one finger is tracked; it is set when a second finger goes down and reset when
     * either of the two lifts.
     */
    private int secondFingerId = -1;
    /**
     * Both start positions are captured together at second-finger-down and are the reference for
     * pinch distance and midpoint movement.
     */
    private final MotionEvent.PointerCoords firstFingerStartCoords = new MotionEvent.PointerCoords();
    private final MotionEvent.PointerCoords secondFingerStartCoords = new MotionEvent.PointerCoords();
    /**
     * Latest position of the second finger, refreshed in onDrag; it also seeds the single-finger
     * drag if the first finger lifts.
     */
    private final MotionEvent.PointerCoords secondFingerCoords = new MotionEvent.PointerCoords();
    /**
     * Pan at the moment the current set of fingers went down; getPan fills and returns this array.
     */
    float[] fingerDownPan = {0, 0};
    /**
     * Zoom when the pinch started; the pinch scales relative to it.
     */
    float fingerDownZoom = 1f;
    /**
     * 0 means no tap has been seen yet in this state.
     */
    private long firstTapTimestamp = 0;
    /**
     * Fires 400 ms after the first tap and ends the touch if the state is still live, meaning no
     * second tap came.
     */
    private final Runnable clickTimer = new Runnable() {
        @Override
        public void run() {
            if (isLive()) {
                endTouch();
            }
        }
    };

    public BackgroundTouchState(GameController controller, MotionEvent pointerDownEvent, Matrix transformMatrix) {
        super(controller, pointerDownEvent, transformMatrix);
        // Baseline for a plain one-finger drag.
        fingerDownPan = controller.getPanZoomController().getPan(fingerDownPan);
    }

    @Override
    protected void onSecondFingerDown(MotionEvent event) {
        super.onFingerDown(event);
        GameController.PanZoomController pzController = getController().getPanZoomController();
        // Commits whatever the one-finger drag produced so the pinch starts from a committed pan
        // and zoom.
        pzController.applyPanZoom();
        final int secondFingerIdx = event.getActionIndex();
        final int firstFingerIdx = event.findPointerIndex(firstFingerId);
        // If the first finger is missing from the event, no pinch starts and secondFingerId stays
        // -1.
        if (firstFingerIdx != -1) {
            secondFingerId = event.getPointerId(secondFingerIdx);
            event.getPointerCoords(secondFingerIdx, secondFingerStartCoords);
            event.getPointerCoords(firstFingerIdx, firstFingerStartCoords);
            fingerDownPan = pzController.getPan(fingerDownPan);
            fingerDownZoom = pzController.getZoom();
        }
    }

    @Override
    protected void onFingerUp(MotionEvent event) {
        if (event.getPointerCount() == 1) {
            endTouch();
        } else {
            int pointerIdx = event.getActionIndex();
            int pointerId = event.getPointerId(pointerIdx);
            // When the second finger lifts, the pinch result is committed and the one-finger drag
            // restarts from the first finger's current position, so the view doesn't jump.
            if (pointerId == secondFingerId) {
                getController().getPanZoomController().applyPanZoom();
                fingerDownPan = getController().getPanZoomController().getPan(fingerDownPan);
                pointerDownCoords.copyFrom(currentCoords);
                secondFingerId = -1;
            } else if (pointerId == firstFingerId) {
                getController().getPanZoomController().applyPanZoom();
                fingerDownPan = getController().getPanZoomController().getPan(fingerDownPan);
                setPointerDown(secondFingerCoords, secondFingerId);
                secondFingerId = -1;
            }
        }
    }

    @Override
    protected void onClick(MotionEvent.PointerCoords coords, MotionEvent event) {
        // The first tap re-selects this state as the next state and arms the timer; any later
        // click in this state takes the else branch as the double tap.
        if (firstTapTimestamp == 0) {
            firstTapTimestamp = (new Date()).getTime();
            setNextState(this);
            handler.postDelayed(clickTimer, 400);
        } else {
            GameController.PanZoomController panZoomController = getController().getPanZoomController();
            panZoomController.resetZoomToZoomedOut();
        }
    }

    @Override
    protected void onDrag(MotionEvent event, MotionEvent.PointerCoords coords) {
        // If the second pointer is absent from this event, its last known position is kept.
        if (secondFingerId != -1) {
            int idx = event.findPointerIndex(secondFingerId);
            if (idx != -1) {
                event.getPointerCoords(idx, secondFingerCoords);
            }
        }
        applyPanZoom();
    }

    private float getZoom() {
        // Both distances are clamped to at least 1 pixel so the ratio never divides by zero. For
        // example, fingers that start 200 apart and are now 300 apart at a starting zoom of 1.5
        // give 1.5 * 300 / 200 = 2.25.
        float dist1 = Math.max(1, MotionEvents.distance(currentCoords, secondFingerCoords));
        float dist2 = Math.max(1, MotionEvents.distance(firstFingerStartCoords, secondFingerStartCoords));
        return fingerDownZoom * dist1 / dist2;
    }

    private void applyPanZoom() {
        float pZoom, pPanX, pPanY;
        GameController.PanZoomController pzController = getController().getPanZoomController();
        if (secondFingerId != -1) {
            final float newZoom = getZoom();
            // Pan moves against the displacement of the finger midpoint, divided by the new zoom
            // to turn screen pixels into content units. For example, both fingers moving +40 in x
            // gives mvx = -40, and at zoom 2 the pan's x drops by 20.
            float mvx = - .5f * (currentCoords.x + secondFingerCoords.x - firstFingerStartCoords.x - secondFingerStartCoords.x);
            float mvy = - .5f * (currentCoords.y + secondFingerCoords.y - firstFingerStartCoords.y - secondFingerStartCoords.y);
            pZoom = newZoom;
            pPanX = fingerDownPan[0] + mvx / newZoom;
            pPanY = fingerDownPan[1] + mvy / newZoom;
        } else {
            final float zoom = pzController.getZoom();
            pZoom = zoom;
            // With one finger the content follows the finger; moving 100 px right at zoom 2 lowers
            // the pan's x by 50.
            pPanX = fingerDownPan[0] - ((currentCoords.x - pointerDownCoords.x)) / zoom;
            pPanY = fingerDownPan[1] - ((currentCoords.y - pointerDownCoords.y)) / zoom;
        }
        pzController.setPanAndZoom(pPanX, pPanY, pZoom, false);
    }

    @Override
    protected void onFinishImpl() {
        // Commits the final pan and zoom and removes the pending tap timer so it cannot end the
        // touch after the state has finished.
        getController().getPanZoomController().applyPanZoom();
        handler.removeCallbacks(clickTimer);
        super.onFinishImpl();
    }
}
