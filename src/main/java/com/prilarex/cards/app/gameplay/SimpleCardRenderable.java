/*
 * Draws one card of a pile as a drawable placed by a chain of transforms: a layout offset set
 * through setXY, the card's own nominal offset converted to table pixels, and an outer drag-offset
 * matrix applied last. Drawing, bounds and hit testing all rebuild this chain from the same
 * fields, so they stay in step whenever one changes. Flip, rotation offset, drag matrix and zoom
 * are animated by ObjectAnimator through property setters that each call invalidate, which asks
 * the controller to redraw at the card's current z order. A static timestamp shared by every
 * instance staggers non-immediate animateCard calls by at least 40 ms.
 */
package com.prilarex.cards.app.gameplay;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.view.MotionEvent;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawable;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.DeferredDraw;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.util.android.animation.MatrixEvaluator;
import com.prilarex.util.android.graphics.Matrices;
import com.prilarex.util.android.graphics.TempCache;
import com.prilarex.util.android.graphics.Transformer;
import com.prilarex.utils.Collector;
import com.prilarex.utils.Pair;

import java.util.Date;
import java.util.List;

/**
 * A renderable representing a card in a pile
 * in the simplest way.
 */
public class SimpleCardRenderable extends DeferredDraw implements CacheListener, Renderable {
    /**
     * Minimum gap between the start times of successive non-immediate animateCard calls, across
     * all cards.
     */
    private static final long MIN_ANIMATION_INTERVAL_MS = 40;
    private final Matrix dragOffsetMatrix;
    private final Matrix layoutOffset;
    private final float nominalToTablePx;
    /**
     * Static, so shared by every card: the latest animation start time handed out by animateCard,
     * in epoch milliseconds.
     */
    private static long lastAnimationStartMs = new Date().getTime();
    private final AbstractPileRenderable parentPile;
    private final Function<Pair<MotionEvent, SimpleCardRenderable>, TouchState> touchFactory;
    protected final GameController context;
    private CardDrawable drawable;
    private CardDrawable reverse;
    /**
     * Horizontal flip factor. Its sign picks the face (negative shows the reverse, if one is set)
     * and its magnitude squeezes the width, so animating from -1 to 1 passes edge-on through 0.
     */
    private float flip = 1;
    private float rotation;
    private float rotationOffset;
    private ObjectAnimator flipAnim;
    private ObjectAnimator dragOffsetMatrixAnim;
    private ObjectAnimator rotationOffsetAnim;
    private boolean boostZOrder = false;
    private CardDTO card;
    private float zoom = 1;
    private float targetZoom = 1;
    private ObjectAnimator zoomAnim;
    /**
     * Default test compares the controller's single highlighted card with this one by identity;
     * setHighlighted can replace it.
     */
    private Predicate<SimpleCardRenderable> isHighlighted = new Predicate<SimpleCardRenderable>() {
        @Override
        public boolean apply(SimpleCardRenderable input) {
            return context.getHighlighted() == input;
        }
    };
    /**
     * Added to every x given to setXY before it becomes the layout translation.
     */
    private static final float FILTER_BIAS = 0.075f;
    private Transformer parentTransformer;

    public SimpleCardRenderable(AbstractPileRenderable parentPile, GameController context, CardDTO card, CardDrawable drawable, Function<Pair<MotionEvent, SimpleCardRenderable>, TouchState> touchFactory) {
        this.context = context;
        this.drawable = drawable;
        this.dragOffsetMatrix = new Matrix();
        this.layoutOffset = new Matrix();
        this.parentPile = parentPile;
        this.parentTransformer = parentPile;
        this.touchFactory = touchFactory;
        this.rotation = card.getRotation();
        this.card = card;

        // Maps the points (0,0) and (1,0) from table pixels to nominal units; the mapped x
        // distance is nominal units per pixel, so its inverse is pixels per nominal unit. For
        // example, 0.01 nominal per pixel gives 100. Only the x axis is sampled, and the value is
        // fixed for the card's lifetime.
        Matrix tablePxToNominal = context.getView().getTableRenderable().getTablePxToNominal();
        float [] unitRef = { 0, 0, 1, 0 };
        tablePxToNominal.mapPoints(unitRef);
        this.nominalToTablePx = 1 / (unitRef[2] - unitRef[0]);
    }

    public int getZOrder() {
        // Adding 100000 lifts a dragged or boosted card above ordinary z orders, so a base of 12
        // becomes 100012. Because invalidate uses this value, the z order changes as soon as the
        // drag matrix leaves or returns to identity.
        return (dragOffsetMatrix.isIdentity() && !boostZOrder) ? super.getZOrder() : super.getZOrder() + 100000;
    }

    public boolean isBoostZOrder() {
        return boostZOrder;
    }

    public void setBoostZOrder(boolean boostZOrder) {
        this.boostZOrder = boostZOrder;
    }

    /**
     * Layout offset followed by the card offset in pixels, without the drag matrix; the combined
     * variant appends the drag matrix, matching the outer part of configureCanvas.
     */
    Matrix getScaleXlateBaseMatrix(Matrix mOut) {
        mOut.set(layoutOffset);
        mOut.postTranslate(nominalToTablePx * card.getOffsetX(), nominalToTablePx* card.getOffsetY());
        return mOut;
    }

    Matrix getScaleXlateOffsetMatrix(Matrix mOut) {
        mOut.set(dragOffsetMatrix);
        return mOut;
    }

    Matrix getScaleXlateCombinedMatrix(Matrix mOut) {
        getScaleXlateBaseMatrix(mOut);
        mOut.postConcat(dragOffsetMatrix);
        return mOut;
    }

    /**
     * Each canvas call pre-concatenates, so a point on the card is zoomed, rotated, flip-scaled,
     * moved by layoutOffset, then by the card offset, and last by the drag matrix.
     */
    protected void configureCanvas(CanvasWrapper canvas) {
        canvas.concat(dragOffsetMatrix);
        canvas.translate(nominalToTablePx * card.getOffsetX(), nominalToTablePx * card.getOffsetY());
        canvas.concat(layoutOffset);
        // Only the magnitude of flip is used here; its sign is handled by picking the reverse
        // drawable in onDrawImpl.
        canvas.scale(Math.abs(flip), 1);
        float pileRotation = 0;
        if (parentPile != null) {
            pileRotation = parentPile.getCardRotation() + parentPile.getCardRotationOffset();
        }
        canvas.rotate(this.rotation + this.rotationOffset + pileRotation);
        canvas.scale(zoom, zoom);
    }

    boolean isReversed() {
        return reverse != null && flip < 0;
    }

    @Override
    public void postDeferredDraws() {
    }

    @Override
    public void onDrawImpl(CanvasWrapper canvas) {
        canvas.save();
        try {
            CardDrawable d = drawable;
            if (isReversed()) {
                d = reverse;
            }
            configureCanvas(canvas);
            // Cache hint is the z order relative to the end of the pile's range: with base 10, 5
            // cards and z order 13 it is -2. Without a pile it is the raw z order.
            int cacheHint = getZOrder() - (parentPile == null ? 0 : parentPile.getBaseZOrder() + parentPile.getCards().size());
            if (isHighlighted.apply(this)) {
                // The filter is set only around this draw and cleared right after, so later draws
                // of the same drawable are not tinted.
                d.setColorFilter(Paints.HIGHLIGHT_FILTER);
                d.draw(canvas, cacheHint, this);
                d.clearColorFilter();
            } else {
                d.draw(canvas, cacheHint, this);
            }
        } finally {
            // Restored in finally so a failing draw does not leave this card's transform on the
            // canvas for later renderables.
            canvas.restore();
        }
    }

    public void setHighlighted(Predicate<SimpleCardRenderable> isHighlighted) {
        this.isHighlighted = isHighlighted;
    }

    @Override
    public Rect getBounds() {
        RectF r = getBoundsF(TempCache.tempRectFs.allocDirty());
        Rect rounded = new Rect();
        r.round(rounded);
        TempCache.tempRectFs.release(r);
        return rounded;
    }

    /**
     * Bounds without the drag matrix, zoom, rotation or flip: a rect of intrinsic size centred on
     * the origin, shifted by the card offset and mapped through layoutOffset. A 100x140 card with
     * layout translation (50,20) gives (0,-50,100,90).
     */
    public RectF getBoundsF(RectF r) {
        float w = getIntrinsicWidth();
        float h = getIntrinsicHeight();
        r.set(-w/2, -h/2, w/2, h/2);
        r.offset(nominalToTablePx * card.getOffsetX(), nominalToTablePx * card.getOffsetY());
        layoutOffset.mapRect(r);
        return r;
    }

    /**
     * @param m a matrix applied after the card's effects, drag motion, etc. The outermost transformation.
     */
    public void setDragOffsetMatrix(Matrix m) {
        // When identity-ness changes the z order changes, so the first invalidate redraws the old
        // z order and the one after the set redraws the new one.
        boolean oldIdentity = dragOffsetMatrix.isIdentity();
        boolean newIdentity = m.isIdentity();
        if (oldIdentity != newIdentity) {
            invalidate();
        }
        dragOffsetMatrix.set(m);
        invalidate();
    }

    public Matrix getDragOffsetMatrix() {
        return dragOffsetMatrix;
    }

    public void resetDragOffsetMatrix() {
        boolean oldIdentity = dragOffsetMatrix.isIdentity();
        // One invalidation happens before the reset, so the old z order, which may be boosted, is
        // redrawn too, and one after it for the new z order.
        if (!oldIdentity) {
            invalidate();
            dragOffsetMatrix.reset();
            invalidate();
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public void getRenderablesAt(MotionEvent.PointerCoords coords, List<? super Renderable> renderablesOut) {
        Rect tmpRect = TempCache.tempRects.alloc();
        // Coordinates are truncated to int; the hit box includes zoom and drag but not rotation or
        // flip.
        if (getOffsetHitBox(tmpRect).contains((int) coords.x, (int) coords.y)) {
            renderablesOut.add(this);
        }
        TempCache.tempRects.release(tmpRect);
    }

    @Override
    public void getRenderablesIn(Rect r, Collector<? super Renderable> hitsOut) {
        // Only the card's centre is tested, so a card counts as inside when its centre is,
        // whatever its size.
        if (r.contains(Math.round(getOffsetX()), Math.round(getOffsetY()))) {
            hitsOut.add(this);
        }
    }

    @Override
    public TouchState onFirstTouchEvent(GameController controller, MotionEvent event) {
        // Without a factory the touch goes to the view's dead touch state.
        return touchFactory != null ? touchFactory.apply(Pair.of(event, this)) : controller.getView().deadTouch();
    }

    public void setXY(float x, float y) {
        layoutOffset.setTranslate(FILTER_BIAS + x, y);
    }

    /**
     * Only the drag translation, without the layout or card offsets.
     */
    public float[] getXY() {
        return new float[] {
                Matrices.getXTranslate(dragOffsetMatrix),
                Matrices.getYTranslate(dragOffsetMatrix)
        };
    }

    /**
     * Sums just the translation parts of the three transforms, so scale in the drag matrix is not
     * applied to the inner offsets, unlike getOffsetXY.
     */
    public float getOffsetX() {
        return Matrices.getXTranslate(dragOffsetMatrix) + Matrices.getXTranslate(layoutOffset) +
                + nominalToTablePx * card.getOffsetX();
    }

    public float getOffsetY() {
        return Matrices.getYTranslate(dragOffsetMatrix) + Matrices.getYTranslate(layoutOffset) +
                + nominalToTablePx * card.getOffsetY();
    }

    @Override
    public float[] getOffsetXY() {
        float [] p = { 0, 0 };
        p[0] += nominalToTablePx * card.getOffsetX();
        p[1] += nominalToTablePx * card.getOffsetY();
        // The offset point goes through layoutOffset and then the drag matrix, so any scale in
        // either matrix moves it.
        layoutOffset.mapPoints(p);
        dragOffsetMatrix.mapPoints(p);
        return p;
    }

    public Rect getOffsetHitBox(Rect r) {
        RectF bounds = getBoundsF(TempCache.tempRectFs.allocDirty());
        Matrix m = TempCache.tempMatrices.allocDirty();
        // Zoom is applied about the rect's centre, then the drag matrix; the result stays
        // axis-aligned since rotation is not included.
        m.setScale(zoom, zoom, bounds.centerX(), bounds.centerY());
        m.mapRect(bounds);
        TempCache.tempMatrices.release(m);
        dragOffsetMatrix.mapRect(bounds);
        Rect returned = new Rect();
        bounds.round(returned);
        TempCache.tempRectFs.release(bounds);
        return returned;
    }

    public CardDrawable getReverse() {
        return reverse;
    }

    void setReverse(CardDrawable reverse, float flip, boolean animate) {
        this.reverse = reverse;
        // A running flip is cancelled first so two animators do not write flip at once; the
        // animated case goes from the current flip to the target over 500 ms.
        if (flipAnim != null) {
            flipAnim.cancel();
            flipAnim = null;
        }
        if (animate) {
            // The "flip" property resolves to setFlip, which carries @Keep because only reflection
            // calls it.
            flipAnim = ObjectAnimator.ofObject(this, "flip", new FloatEvaluator(), this.flip, flip).setDuration(500);
            flipAnim.start();
        } else {
            this.flip = flip;
        }
        invalidate();
    }

    float getFlip() {
        return flip;
    }

    @Keep
    public void setFlip(float f) {
        this.flip = f;
        invalidate();
    }

    public CardDrawable getDrawable() {
        return drawable;
    }

    /**
     * No invalidate here, so the new face shows on the next redraw of this card.
     */
    public void setDrawable(CardDTO card, CardDrawable drawable) {
        this.drawable = drawable;
        this.card = card;
    }

    public AbstractPileRenderable getParentPile() {
        return parentPile;
    }

    public Transformer getParentTransformer() {
        return parentTransformer;
    }

    public void setParentTransformer(Transformer parentTransformer, boolean maintainPos) {
        this.parentTransformer = parentTransformer;
    }

    public float getRotationOffset() {
        return rotationOffset;
    }

    @Keep
    public void setRotationOffset(float rotation) {
        this.rotationOffset = rotation;
        invalidate();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        // No invalidate here, unlike the animated rotation offset.
        this.rotation = rotation;
    }

    @Override
    public void onDrawableLoaded() {
        invalidate();
    }

    public void snapBack() {
        // Animates from the current drag pose back to identity at once; a card showing its reverse
        // is passed that reverse, so it also flips back to its face.
        animateCard(getDragOffsetMatrix(), getRotationOffset(),
                zoom, true, isReversed() ? getReverse() : null);
    }

    public void animateCard(Matrix startMatrix, float startRotationOffset, float startZoom, boolean immediate, CardDrawable reverse) {
        animateCard(startMatrix, startRotationOffset, startZoom, immediate, reverse, null);
    }

    public void animateCard(Matrix startMatrix, float startRotationOffset, float startZoom, boolean immediate, CardDrawable reverse, Animator.AnimatorListener listener) {
        // Running animators are cancelled so the new ones do not fight them over the same
        // properties.
        if (dragOffsetMatrixAnim != null && dragOffsetMatrixAnim.isRunning()) {
            dragOffsetMatrixAnim.cancel();
        }
        if (rotationOffsetAnim != null && rotationOffsetAnim.isRunning()) {
            rotationOffsetAnim.cancel();
        }
        if (reverse != null) {
            // Forcing flip negative first makes the animation to 1 turn the card from its back to
            // its face.
            setFlip(-Math.abs(flip));
            setReverse(reverse, 1, true);
        }
        // Copied so later changes to the caller's matrix do not alter the animator's start value.
        startMatrix = new Matrix(startMatrix);
        TypeEvaluator<Matrix> evaluator = new MatrixEvaluator();
        // Ends at identity through setDragOffsetMatrix, so the z-order boost drops when it
        // finishes.
        dragOffsetMatrixAnim = ObjectAnimator.ofObject(this, "dragOffsetMatrix", evaluator, startMatrix, new Matrix());
        dragOffsetMatrixAnim.setDuration(400);
        rotationOffsetAnim = ObjectAnimator.ofObject(this, "rotationOffset",
                new FloatEvaluator(), startRotationOffset, 0f);
        rotationOffsetAnim.setDuration(400);
        long now = new Date().getTime();
        // Staggering example: last start 1000, now 1010 gives a start of 1040, a 30 ms delay and a
        // new mark of 1040; a call at 1012 then gets 1080 and a 68 ms delay. While delayed, the
        // start pose is applied at once so the card holds it instead of jumping.
        long animationStartMs = lastAnimationStartMs + MIN_ANIMATION_INTERVAL_MS;
        if (!immediate && now < animationStartMs) {
            dragOffsetMatrixAnim.setStartDelay(animationStartMs - now);
            rotationOffsetAnim.setStartDelay(animationStartMs - now);
            lastAnimationStartMs = animationStartMs;
            setDragOffsetMatrix(startMatrix);
            setRotationOffset(startRotationOffset);
        } else {
            // Immediate or late calls start now and move the mark forward, never back.
            lastAnimationStartMs = Math.max(now, lastAnimationStartMs);
        }
        if (listener != null) {
            dragOffsetMatrixAnim.addListener(listener);
        }
        dragOffsetMatrixAnim.start();
        rotationOffsetAnim.start();
        // Setting targetZoom to the start value first makes the next call see a change and animate
        // from startZoom to 1; if startZoom is already 1 nothing animates.
        targetZoom = startZoom;
        setZoom(startZoom);
        setZoom(1, true);
    }

    public float getZoom() {
        return zoom;
    }

    @Keep
    public void setZoom(float z) {
        zoom = z;
        invalidate();
    }

    public void setZoom(float newZoom, boolean animated) {
        // Compared with the target rather than the current zoom, so repeating the same target
        // while an animation runs does not restart it.
        if (newZoom != targetZoom) {
            targetZoom = newZoom;
            if (!animated) {
                setZoom(newZoom);
            } else {
                if (zoomAnim != null && zoomAnim.isRunning()) {
                    zoomAnim.cancel();
                }
                // Starts from the current zoom, so retargeting mid-animation continues smoothly.
                zoomAnim = ObjectAnimator.ofFloat(this, "zoom", new float[] { zoom, newZoom }).setDuration(400);
                zoomAnim.start();
            }
        }
    }

    public CardDTO getCard() {
        return card;
    }

    public void invalidate() {
        context.invalidate(getZOrder());
    }
}
