package com.prilarex.cards.app.gameplay.touch.states;

import com.prilarex.cards.rest.api.AllowedGesturesDTO;

/**
 * A touch handler that receives allowed-gestures messages and can be cancelled.
 */
public interface AllowedGestureHandler {
    /**
     * Receives the server's allowed gestures for the current touch.
     */
    void onAllowedGestures(AllowedGesturesDTO message);

    void cancelTouch();
}
