/*
 * Draws one player's hand-area decorations: the dealer button and, through ScoreRenderer, the
 * score, both posted as deferred draws by postDeferredDraws. setBounds stores the area, anchors
 * the score near its bottom-left corner and snaps the dealer button to its home position, which
 * getDealerButtonHomePos derives from the bounds and the score width. Where the button appears is
 * held in the dealerButtonPos matrix, applied at draw time and either set directly or animated by
 * an ObjectAnimator. Touch handling tests touches against an enlarged box around the button and
 * hands a hit to DragDealerButtonTouchState.
 */
package com.prilarex.cards.app.gameplay;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.common.base.Objects;
import com.prilarex.cards.R;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.DeferredDraw;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.rendering.RenderableContainer;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.app.gameplay.touch.states.DragDealerButtonTouchState;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.util.android.animation.AnimationManager;
import com.prilarex.util.android.animation.MatrixEvaluator;
import com.prilarex.util.android.graphics.Matrices;
import com.prilarex.util.android.graphics.TempCache;
import com.prilarex.util.android.graphics.Transformable;
import com.prilarex.util.android.graphics.Transformer;
import com.prilarex.util.android.graphics.Transformers;
import com.prilarex.utils.Collector;

import java.util.List;
import java.util.UUID;

public class HandAreaRenderable implements ButtonRenderer, Renderable, RenderableContainer
{
    private final UUID playerId;
    private final ScoreRenderer scoreDraw;
    private final GameController controller;
    private final Drawable standardDealerButton;
    private Drawable dealerButton;
    private final Rect bounds = new Rect();
    /**
     * Places the button's centre: the drawable's bounds are centred on the origin, so this matrix
     * alone decides where it appears. The ObjectAnimator in setDealerButtonPos reads and writes it
     * by the property name "dealerButtonPos".
     */
    private final Matrix dealerButtonPos = new Matrix();
    private final Transformer dealerButtonTransform;
    private final int SCORE_SPACING_PX;
    private final int MARGIN_BOTTOM;
    private final DeferredDraw dealerButtonDeferredDraw = new DeferredDraw(11000)
    {
        @Override
        public void onDrawImpl(CanvasWrapper canvas)
        {
            // Paints only while a button is set, a hosted game exists and the lowest bit of its
            // flags is set; otherwise this draw paints nothing.
            if (dealerButton != null && controller.getHostedGame() != null && (controller.getHostedGame().getFlags() & 1) != 0)
            {
                canvas.save();
                // restore runs in finally, so a failing draw cannot leave the concatenated matrix
                // on the canvas for later deferred draws.
                try {
                    canvas.concat(dealerButtonPos);
                    dealerButton.draw(canvas.unwrapped());
                } finally {
                    canvas.restore();
                }
            }
        }
    };
    private Matrix childToRoot = new Matrix();

    HandAreaRenderable(GameController controller, UUID playerId)
    {
        Resources r = controller.getActivity().getResources();
        MARGIN_BOTTOM = r.getDimensionPixelOffset(R.dimen.score_margin_bottom);
        SCORE_SPACING_PX = r.getDimensionPixelOffset(R.dimen.score_spacing);
        this.controller = controller;
        this.playerId = playerId;
        scoreDraw = new ScoreRenderer(controller, playerId, 11000);
        // Kept apart from dealerButton because the home position is always sized from this
        // drawable, even while another drawable is shown.
        standardDealerButton = VectorDrawableCompat.create(r, R.drawable.dealer2, controller.getActivity().getTheme());

        // Must follow the creation of standardDealerButton, since setDealerButton computes the
        // home position from it. The bounds are still empty here, so the position is computed from
        // a zero rectangle until setBounds places the button again.
        if (controller.getHostedGame() != null && Objects.equal(controller.getHostedGame().getDealerId(), playerId))
        {
            setDealerButton(standardDealerButton, null);
        }
        this.dealerButtonTransform = Transformers.of(controller, new Matrix());
    }

    @Override
    public void postDeferredDraws()
    {
        controller.addDeferredDraw(dealerButtonDeferredDraw, dealerButtonTransform);
        controller.addDeferredDraw(scoreDraw, this);
    }

    @Override
    public void onDraw(CanvasWrapper c){}

    /**
     * Grows the button's rectangle to at least HITBOX_MIN_WIDTH_DP density-scaled pixels on each
     * axis, keeping it centred, then maps it through dealerButtonPos. Example: at density 2 the
     * minimum is 106 px, so a 40 px wide button is inset by -33 on each side. A 120 px wide one
     * keeps its width because the negative growth is clamped to 0. With no button the rect is
     * empty and contains no point.
     */
    private RectF dealerButtonHitBox(RectF rInOut)
    {
        if (dealerButton != null)
        {
            rInOut.set(dealerButton.getBounds());
            DisplayMetrics metrics = controller.getContext().getResources().getDisplayMetrics();
            float hitboxExpandHoriz = metrics.density * HITBOX_MIN_WIDTH_DP - rInOut.width();
            float hitboxExpandVert = metrics.density * HITBOX_MIN_WIDTH_DP - rInOut.height();
            hitboxExpandHoriz = Math.max(0, hitboxExpandHoriz);
            hitboxExpandVert = Math.max(0, hitboxExpandVert);
            rInOut.inset(-hitboxExpandHoriz / 2, -hitboxExpandVert / 2);
            dealerButtonPos.mapRect(rInOut);
        } else {
            rInOut.setEmpty();
        }
        return rInOut;
    }

    @Override
    public Drawable getDealerButton()
    {
        return dealerButton;
    }

    @Override
    public final void setDealerButton(Drawable b, Matrix startPos)
    {
        // Null removes the button; the invalidate at the end still runs, so the old button is
        // redrawn away.
        this.dealerButton = b;
        if (this.dealerButton != null)
        {
            int intrinsicWidth = this.dealerButton.getIntrinsicWidth();
            int intrinsicHeight = this.dealerButton.getIntrinsicHeight();
            // Integer division centres the bounds on the origin: an intrinsic width of 41 gives
            // -20 to 20.
            this.dealerButton.setBounds(-intrinsicWidth / 2, -intrinsicHeight / 2, intrinsicWidth / 2, intrinsicHeight / 2);
            // With a start matrix the button jumps there and then animates home; without one it
            // snaps straight home.
            if (startPos != null)
            {
                setDealerButtonPos(startPos);
            }
            setDealerButtonPos(getDealerButtonHomePos(), startPos != null);
        }
        controller.invalidate(this.dealerButtonDeferredDraw.getZOrder());
    }

    @Override
    public void setDealerButtonPos(Matrix m, boolean animate)
    {
        if (animate)
        {
            // The start value is a copy because each frame writes into dealerButtonPos through
            // setDealerButtonPos(Matrix); passing the live field would let the start value change
            // during the animation.
            ObjectAnimator anim = ObjectAnimator.ofObject(this, "dealerButtonPos", new MatrixEvaluator(),
                                                          new Matrix(this.dealerButtonPos),
                                                          m).setDuration(400);
            anim.start();
            AnimationManager.get().registerAnimation(dealerButton, anim);
        }
        else
        {
            setDealerButtonPos(m);
        }
    }

    @Override
    public Matrix getDealerButtonPos()
    {
        return dealerButtonPos;
    }

    /**
     * Copies the values of m rather than keeping the reference, so callers may reuse m afterwards.
     */
    public void setDealerButtonPos(Matrix m)
    {
        dealerButtonPos.set(m);
        controller.invalidate(dealerButtonDeferredDraw.getZOrder());
    }

    @Override
    public Matrix getDealerButtonHomePos()
    {
        // Taken from the shared temp cache without clearing; setTranslate overwrites every entry,
        // so stale contents don't matter.
        Matrix m = TempCache.tempMatrices.allocDirty();
        // SINGLE_HAND matches leave no room for a score. Example: left 0, spacing 8, score width
        // 60 and a 40x40 button give x = 0 + 76 + 20 = 96 and y = bottom - 8 - 20.
        float scoreWidth = controller.getHostedGame().getMatchType() == MatchType.SINGLE_HAND ? 0 : SCORE_SPACING_PX * 2 + Paints.HAND_SCORE_RECT_WIDTH_PX;
        m.setTranslate(bounds.left + scoreWidth + standardDealerButton.getIntrinsicWidth() / 2f,
                  bounds.bottom - SCORE_SPACING_PX - standardDealerButton.getIntrinsicHeight() / 2f);
        return m;
    }

    @Override
    public TouchState onFirstTouchEvent(GameController controller, MotionEvent event)
    {
        GameTypeDTO gameType = controller.getGameType();
        // 0x100: game type supports dragging the dealer button
        if (dealerButton != null && gameType != null && (gameType.getSupportedFeatures() & 0x100) != 0)
        {
            // Only the first pointer is tested against the hit box.
            if (event.getPointerCount() > 0)
            {
                MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
                event.getPointerCoords(0, pointerCoords);
                RectF hitBox = TempCache.tempRectFs.allocDirty();
                dealerButtonHitBox(hitBox);
                if (hitBox.contains(pointerCoords.x, pointerCoords.y))
                {
                    // Built with the inverse of childToRoot, written into a fresh matrix rather
                    // than the field.
                    return new DragDealerButtonTouchState(controller, event, Matrices.inverse(getChildToRoot(), new Matrix()));
                }
                TempCache.tempRectFs.release(hitBox);
            }
        }
        // Any touch that misses the button, or that arrives while dragging is unsupported, yields
        // the view's dead touch.
        return controller.getView().deadTouch();
    }

    @Override
    public void getRenderablesIn(Rect r, Collector<? super Renderable> renderablesOut)
    {
    }

    @Override
    public void getRenderablesAt(MotionEvent.PointerCoords coords, List<? super Renderable> renderablesOut)
    {
        // Uses the same hit box as onFirstTouchEvent, so this renderable is reported exactly where
        // a drag could start.
        RectF dealerHitBox = TempCache.tempRectFs.allocDirty();
        dealerButtonHitBox(dealerHitBox);
        if (dealerHitBox.contains(coords.x, coords.y))
        {
            renderablesOut.add(this);
        }
        TempCache.tempRectFs.release(dealerHitBox);
    }

    @Override
    public int getTouchZOrder()
    {
        return 10000;
    }

    @Override
    public int getIntrinsicHeight()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getIntrinsicWidth()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public float[] getOffsetXY()
    {
        // Exact centre of the bounds, which is fractional for odd sizes.
        return new float[] {bounds.exactCenterX(), bounds.exactCenterY()};
    }

    @Override
    public Rect getBounds()
    {
        return bounds;
    }

    @Override
    public void setBounds(Rect bounds)
    {
        this.bounds.set(bounds);
        // Score origin sits at the left edge, MARGIN_BOTTOM above the bottom.
        scoreDraw.setOrigin(bounds.left, bounds.bottom - MARGIN_BOTTOM);
        if(dealerButton != null)
        {
            // Layout changes snap the button home without animating.
            setDealerButtonPos(getDealerButtonHomePos(), false);
        }
    }

    @Override
    public void validateLayout()
    {

    }

    @Override
    public Matrix getChildToRoot()
    {
        return this.childToRoot;
    }

    @Override
    public void transform(Transformable xformable)
    {
        xformable.transform(this.childToRoot);
    }

    @Override
    public RectF getViewClipRect(RectF rectOut)
    {
        return rectOut;
    }

    @Override
    public void invalidate()
    {
        controller.invalidate(dealerButtonDeferredDraw.getZOrder());
        controller.invalidate(scoreDraw.getZOrder());
    }

    private static final int HITBOX_MIN_WIDTH_DP = 53;
}
