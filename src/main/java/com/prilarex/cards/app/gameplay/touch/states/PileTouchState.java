/*
 * Handles a touch on a pile. It starts fetching the pile's extended actions at once and schedules
 * a PieMenuLauncher for 750 ms later, so a long hold opens the pie menu once both are ready. A
 * click with a non-empty default action highlights the pile and performs that action. Release ends
 * the touch, and finishing removes the pending launch and cancels the launcher.
 */
package com.prilarex.cards.app.gameplay.touch.states;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.google.common.base.Strings;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.PileRenderable;
import com.prilarex.cards.app.gameplay.touch.TouchHandler;

public class PileTouchState extends TouchHandler
{
    private final GameController controller;
    private final String defaultAction;
    private final PileRenderable pile;
    private final PieMenuLauncher onTouchDownExpired;

    public PileTouchState(GameController controller,
                          PileRenderable pile,
                          MotionEvent pointerDownEvent,
                          String defaultAction,
                          Matrix transformMatrix)
    {
        super(controller, pointerDownEvent, transformMatrix);
        this.controller = controller;
        this.defaultAction = defaultAction;
        this.pile = pile;
        // The down point is mapped through the pile's child-to-root matrix into view coordinates,
        // where the menu will appear.
        MotionEvent.PointerCoords coords = getPointerDownCoords();
        float[] viewRelCoords = new float[] {coords.x, coords.y};
        pile.getChildToRoot().mapPoints(viewRelCoords);
        onTouchDownExpired = new PieMenuLauncher(controller, viewRelCoords, pile);
        controller.getGameClient().getPileClient(pile.getPile()).getExtendedActions().submit(onTouchDownExpired.onActionsReceived);
        handler.postDelayed(onTouchDownExpired, 750 /* milliseconds */);
    }

    @Override
    protected void onClick(MotionEvent.PointerCoords currentCoords, MotionEvent event)
    {
        // With no default action the click does not end the touch; the release then ends it.
        if (!Strings.isNullOrEmpty(defaultAction))
        {
            controller.setHighlighted(pile.getDropTargetRenderable());
            controller.performAction(pile.getPile(), defaultAction);
            endTouch();
        }
    }

    @Override
    protected void onRelease(MotionEvent event, MotionEvent.PointerCoords coords)
    {
        endTouch();
    }

    @Override
    protected void onFinishImpl()
    {
        // Both steps are needed. removeCallbacks stops the delay from firing, and cancel keeps an
        // actions reply that arrives later from opening the menu.
        handler.removeCallbacks(onTouchDownExpired);
        onTouchDownExpired.cancel();
    }
}
