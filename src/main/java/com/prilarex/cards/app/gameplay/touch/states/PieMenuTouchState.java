/*
 * Handles a touch while the pie menu is open. The hand is hidden on start, a click on a topmost
 * pie menu button runs that button, and every click ends the touch. On finish the menu is hidden
 * and the hand shown, unless the clicked button returned true to keep the menu open.
 */
package com.prilarex.cards.app.gameplay.touch.states;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.PieMenuButtonRenderable;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.touch.TouchHandler;

import java.util.List;

public class PieMenuTouchState extends TouchHandler
{
    /**
     * Starts true, so a touch without a button click, or a click elsewhere, closes the menu.
     */
    private boolean hideMenu = true;

    public PieMenuTouchState(GameController controller,
                             MotionEvent pointerDownEvent,
                             Matrix transformMatrix)
    {
        super(controller, pointerDownEvent, transformMatrix);
    }

    @Override
    protected void onStartImpl()
    {
        getController().setHandHidden(true);
    }

    @Override
    protected void onFinishImpl()
    {
        if (hideMenu)
        {
            getController().getPieMenuController().hidePieMenu();
            getController().setHandHidden(false);
        }
    }

    @Override
    protected void onClick(MotionEvent.PointerCoords coords, MotionEvent event)
    {
        List<? extends Renderable> renderables = getController().getRenderablesAt(coords);
        // Only the first renderable returned is checked. Anything else under the point is ignored.
        if (!renderables.isEmpty())
        {
            // always take the topmost item
            if (renderables.get(0) instanceof PieMenuButtonRenderable)
            {
                // execute the button and allow the pie menu to stay when requested -- this
                // is dependent on the behaviour of the action.
                hideMenu = !((PieMenuButtonRenderable) renderables.get(0)).onClick();
            }
        }
        endTouch();
    }
}
