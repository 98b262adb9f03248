package com.prilarex.cards.app.gameplay.touch;

import android.view.MotionEvent;

/**
 * One phase of a gesture. onTouchEvent returns the state that handles the next event: this to
 * stay, another state to switch, or null when the touch ends.
 */
public interface TouchState {
    /**
     * Handles a touch event. Applies the object transform.
     *
     * @param untransformedEvent the event before the transform is applied.
     */
    TouchState onTouchEvent(MotionEvent untransformedEvent);

    /**
     * Override this to receive notification when this object is about to be installed as the controller's active {@link TouchHandler}.
     */
    void onStart();

    /**
     * Override this to receive notification when this object is about to be removed as the controller's active {@link TouchHandler}.
     */
    void onFinish();
}
