/*
 * A pie-menu button that fades in when built, sits at the polar offset (r, thetaRads) from the
 * menu centre, and draws a background plus an optional foreground icon through a deferred draw
 * posted under its parent menu. setAlpha and setThetaRads are driven by ObjectAnimator through the
 * property names "alpha" and "thetaRads", so those setter names must stay as they are. Each setter
 * invalidates at the button's touch z-order. onClick dispatches the action by its type: it opens a
 * submenu, enters local cut mode, or submits the action to the server. The button is the callback
 * for its foreground drawable and routes redraws and scheduling through the controller, and
 * dispose detaches that callback.
 */
package com.prilarex.cards.app.gameplay;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.view.MotionEvent;

import com.prilarex.android.util.compat.ResourcesCompat;
import com.prilarex.cards.R;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.DeferredDraw;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.app.gameplay.touch.states.PieMenuTouchState;
import com.prilarex.cards.rest.api.actions.ActionInfoDTO;
import com.prilarex.util.android.animation.AnimationManager;
import com.prilarex.utils.name.HasName;

import java.util.UUID;

/**
 * Represents one button appearing in the pie menu, presenting a button to the user which can perform an action on
 * a particular pile.
 */
public class PieMenuButtonRenderable extends AbstractRenderable implements Drawable.Callback, DrawableHolder, HasName {
    private final GameController controller;
    private final Drawable backgroundDrawable;
    /**
     * Starts at 0 so the button stays invisible until the fade-in animator started in the
     * constructor raises it towards 1.
     */
    private float alpha = 0;
    private final float r;
    private float thetaRads;
    private final PieMenu parent;
    private final UUID pileId;
    private final ActionInfoDTO action;
    private Drawable foregroundDrawable;
    private final DeferredDraw deferredDraw = new DeferredDraw(Integer.MAX_VALUE) {
        @Override
        public void onDrawImpl(CanvasWrapper canvas) {
            // Alpha runs from 0 to 1 and is scaled to the 0 to 255 drawable range with truncation,
            // so 0.5 gives 127. Both layers share the same alpha.
            backgroundDrawable.setAlpha((int) (alpha * 0xFF));
            backgroundDrawable.draw(canvas.unwrapped());
            if (foregroundDrawable != null) {
                foregroundDrawable.setAlpha((int) (alpha * 0xFF));
                foregroundDrawable.draw(canvas.unwrapped());
            }
        }
    };
    private Animator showHideAnimator;

    public PieMenuButtonRenderable(GameController controller, PieMenu parent, UUID pileId, ActionInfoDTO action, float r, float thetaRads) {
        this.controller = controller;
        this.backgroundDrawable = ResourcesCompat.getDrawable(controller.getActivity().getResources(),
                R.drawable.pie_menu_button,
                controller.getActivity().getTheme());
        this.r = r;
        this.thetaRads = thetaRads;
        this.parent = parent;
        this.pileId = pileId;
        this.action = action;
        // At this point foregroundDrawable is still null, so no bounds are set here. Both
        // drawables get their bounds on the first setDrawable.
        updateDrawableState();

        // The name "alpha" resolves to setAlpha, which @Keep preserves. The animator is registered
        // with AnimationManager under this button.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 0, 1);
        AnimationManager.get().registerAnimation(this, anim);
        anim.setDuration(300).start();
    }

    @Keep
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        invalidate();
    }

    @Override
    public Rect getBounds() {
        return backgroundDrawable.getBounds();
    }

    @Override
    public float[] getOffsetXY() {
        // This is a polar-to-cartesian offset from the menu centre. With r=100 and thetaRads=0 it
        // gives (100, 0).
        return new float[] { (float)(r * Math.cos(thetaRads)), (float) (r * Math.sin(thetaRads)) };
    }

    @Override
    public int getIntrinsicHeight() {
        return backgroundDrawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return backgroundDrawable.getIntrinsicWidth();
    }

    @Override
    public void postDeferredDraws() {
        controller.addDeferredDraw(deferredDraw, parent);
    }

    @Override
    public void onDraw(CanvasWrapper canvas) {
    }

    @Override
    public int getTouchZOrder() {
        // The same z-order value is passed to controller.invalidate, so touch priority and redraw
        // layer stay tied together.
        return 20000;
    }

    @Override
    public TouchState onFirstTouchEvent(GameController controller, MotionEvent event) {
        // Every touch sequence starts a fresh PieMenuTouchState with an identity matrix.
        return new PieMenuTouchState(controller, event, new Matrix());
    }

    @Override
    public void setDrawable(Drawable drawable) {
        // The old icon's callback is cleared only if it still points here, so a drawable that
        // another holder has adopted is left alone.
        Drawable oldDrawable = foregroundDrawable;
        if (oldDrawable != null && oldDrawable.getCallback() == this) {
            oldDrawable.setCallback(null);
        }
        foregroundDrawable = drawable;
        updateDrawableState();
        // The new drawable must be non-null, because setCallback is called on it without a check.
        drawable.setCallback(this);
        invalidate();
    }

    private void updateDrawableState() {
        float[] xy = getOffsetXY();
        if (foregroundDrawable != null) {
            // Both drawables are centred on the offset using the icon's half-size. A 48x48 icon at
            // offset (100, 0) gets bounds (76, -24, 124, 24). The background is given those same
            // bounds rather than its own intrinsic size.
            float fw = foregroundDrawable.getIntrinsicWidth() / 2f;
            float fh = foregroundDrawable.getIntrinsicHeight() / 2f;
            foregroundDrawable.setBounds((int) (xy[0] - fw), (int) (xy[1] - fh),
                    (int) (xy[0] + fw), (int) (xy[1] + fh));
            backgroundDrawable.setBounds((int) (xy[0] - fw), (int) (xy[1] - fh),
                    (int) (xy[0] + fw), (int) (xy[1] + fh));
        }
    }

    /**
     * @return true if a submenu was shown, false otherwise.
     */
    public boolean onClick() {
        // Stays false unless a submenu is opened. The caller uses the result to tell a submenu
        // from a finished action.
        boolean masterMenu = false;
        // type 2 opens a submenu, type 3 is handled locally, anything else goes to the server
        if (action.getType() == 2) {
            parent.showSubMenu(action.getName());
            masterMenu = true;
        } else if (action.getType() == 3) {
            switch (action.getName()) {
                case "cut":
                    AbstractPileRenderable apr = controller.getPileRenderable(pileId);
                    if (apr instanceof PileRenderable) {
                        PileRenderable pr = (PileRenderable) apr;
                        // This selects from the top card, clamped for an empty pile: 5 cards give
                        // start index 4, and 0 cards give 0.
                        pr.setSelectionStart(Math.max(0, pr.getCards().size() - 1));
                        pr.setCutMode(true);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // If no pile renderable exists for pileId, the action is dropped without being sent.
            AbstractPileRenderable pr = controller.getPileRenderable(pileId);
            if (pr != null) {
                controller.getGameClient().getPileClient(pr.getPile()).submitAction(action.getName());
            }
        }
        return masterMenu;
    }

    @Override
    public String getName() {
        // The action name serves as the submenu key for type 2, the local command for type 3, and
        // the string sent to the server otherwise.
        return action.getName();
    }

    public float getThetaRads() {
        return thetaRads;
    }

    @Keep
    public void setThetaRads(float thetaRads) {
        this.thetaRads = thetaRads;
        updateDrawableState();
        invalidate();
    }

    /**
     * Any running show or hide is cancelled first so two animators never drive thetaRads together.
     * The animation ends at the current thetaRads, so a cancelled animation leaves its mid-way
     * angle as the new target.
     */
    public void showFromTheta(float startThetaRads) {
        if (showHideAnimator != null) {
            if (showHideAnimator.isRunning()) {
                showHideAnimator.cancel();
            }
            showHideAnimator = null;
        }
        showHideAnimator = ObjectAnimator.ofFloat(this, "thetaRads",
                startThetaRads,
                thetaRads);
        showHideAnimator.setDuration(400);
        showHideAnimator.start();

    }

    /**
     * Angle and alpha animate together from their current values, so a hide can start mid-show.
     * The listener lets the caller act when the button has gone, and it also hears a cancel if a
     * later show or hide replaces this animator.
     */
    public void hideToTheta(float endThetaRads, Animator.AnimatorListener listener) {
        if (showHideAnimator != null) {
            if (showHideAnimator.isRunning()) {
                showHideAnimator.cancel();
            }
            showHideAnimator = null;
        }
        showHideAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("thetaRads", thetaRads, endThetaRads),
                PropertyValuesHolder.ofFloat("alpha", alpha, 0));
        if (listener != null) {
            showHideAnimator.addListener(listener);
        }
        showHideAnimator.setDuration(400).start();
    }

    @Override
    public void invalidate() {
        controller.invalidate(getTouchZOrder());
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        invalidate();
    }

    @Override
    public void scheduleDrawable(Drawable drawable, Runnable runnable, long when) {
        // The drawable is used as the handler token, so unscheduleDrawable removes only the
        // callbacks tagged with that drawable.
        controller.getOverlayView().getHandler().postAtTime(runnable, drawable, when);
    }

    @Override
    public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
        controller.getOverlayView().getHandler().removeCallbacks(runnable, drawable);
    }

    public void dispose() {
        // The same ownership check as setDrawable applies, so only a callback this button set is
        // cleared.
        if (foregroundDrawable != null && foregroundDrawable.getCallback() == this) {
            foregroundDrawable.setCallback(null);
        }
    }
}
