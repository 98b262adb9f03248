/*
 * Shows a pile's long-press pie menu only once two events have both occurred, in either order: the
 * hold delay has run (run) and the pile's action list has arrived (onActionsReceived). Each event
 * calls tryLaunchHoldDownMenu. That method shows the menu only when both are done, the list is
 * non-empty, and cancel has not been called.
 */
package com.prilarex.cards.app.gameplay.touch.states;

import android.graphics.PointF;

import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.PileRenderable;
import com.prilarex.cards.rest.api.actions.ActionInfoDTO;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.client.InvocationCallback;

class PieMenuLauncher implements Runnable
{
    private final GameController controller;
    /**
     * Touch point in view coordinates, where the menu is placed.
     */
    private final float[] viewRelCoords;
    private final UUID pileId;
    /**
     * Passed to the request for the pile's actions. It stores the list and tries to launch.
     */
    public final InvocationCallback<List<ActionInfoDTO>> onActionsReceived;
    public boolean touchDownExpired;
    private List<ActionInfoDTO> actions;
    private boolean cancelled = false;

    public PieMenuLauncher(GameController controller, float[] viewRelativeCoords, PileRenderable pile)
    {
        this.controller = controller;
        this.viewRelCoords = viewRelativeCoords;
        this.pileId = pile.getPile().getId();
        this.onActionsReceived = new SimpleMainThreadCallback<List<ActionInfoDTO>>(controller.getActivity())
        {
            @Override
            protected void completedImpl(List<ActionInfoDTO> theActions)
            {
                actions = theActions;
                if (!cancelled)
                    tryLaunchHoldDownMenu();
            }
        };
    }

    /**
     * After this, neither path shows the menu. It only sets a flag, so the request and the posted
     * runnable still complete.
     */
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public void run()
    {
        touchDownExpired = true;
        // we may get the touchDownExpired callback before the actions are retrieved! So we need
        // a barrier.
        tryLaunchHoldDownMenu();
    }

    public void tryLaunchHoldDownMenu()
    {
        if (!cancelled && touchDownExpired && actions != null && !actions.isEmpty())
        {
            controller.getPieMenuController().showPieMenu(
                    new PointF(viewRelCoords[0], viewRelCoords[1]),
                    actions, pileId);
        }
    }

}
