/*
 * A touch state that ignores the rest of a gesture: on start it clears the view's touch state, and
 * it returns null for every event.
 */
package com.prilarex.cards.app.gameplay;

import android.view.MotionEvent;

import com.prilarex.cards.app.gameplay.touch.TouchState;

public class DeadTouchState implements TouchState {
    private final GameController controller;

    public DeadTouchState(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void onStart() {
        controller.getView().setTouchState(null);
    }

    @Override
    public void onFinish() {

    }

    @Override
    public TouchState onTouchEvent(MotionEvent event) {
        return null;
    }
}
