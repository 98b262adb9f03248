/*
 * Base for drawable items that each carry a transform matrix, a z value and an optional view clip,
 * and sort in ascending z order through compareTo. onDraw wraps the subclass's onDrawImpl in a
 * save/restore, clipping first and then applying the stored transform. Nothing a subclass does to
 * the canvas carries over to the next draw.
 */
package com.prilarex.cards.app.gameplay.rendering;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.prilarex.util.android.graphics.Transformable;

public abstract class DeferredDraw implements Transformable, Comparable<DeferredDraw> {
    private final Matrix xform = new Matrix();
    private int zOrder = 0;
    private RectF viewClipRect;

    public DeferredDraw() {
    }

    public DeferredDraw(int zOrder) {
        this.zOrder = zOrder;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public int getZOrder() {
        return zOrder;
    }

    public int getTouchZOrder() {
        return zOrder;
    }

    @Override
    public int compareTo(DeferredDraw another) {
        // Sorts ascending, so a lower z comes first; ZORDER_BACKGROUND (-1) sorts before
        // ZORDER_TABLE (0).
        return getZOrder() - another.getZOrder();
    }

    public final void onDraw(CanvasWrapper canvas) {
        canvas.save();
        try {
            // Items at ZORDER_DRAGGING (100000) or above, such as ZORDER_MESSAGES, skip the view
            // clip, while a hand item at 10000 is clipped.
            if (viewClipRect != null && getZOrder() < ZORDER_DRAGGING) {
                canvas.clipRect(viewClipRect);
            }
            canvas.concat(xform);
            onDrawImpl(canvas);
        } finally {
            // The finally keeps the wrapper's save stack balanced even if onDrawImpl throws.
            canvas.restore();
        }
    }

    @Override
    public void transform(Matrix m) {
        // Replaces rather than accumulates: after reset and postConcat, xform equals m.
        xform.reset();
        xform.postConcat(m);
    }

    public abstract void onDrawImpl(CanvasWrapper canvas);

    public static final int ZORDER_BACKGROUND = -1;
    public static final int ZORDER_TABLE = 0;
    public static final int ZORDER_MESSAGES = 200000;
    public static final int ZORDER_DRAGGING = 100000;
    public static final int ZORDER_OPPONENT_HAND = 21000;
    public static final int ZORDER_BUBBLE = 22000; // always on top of the opponent hand
    public static final int ZORDER_OVERLAY = 20000;
    public static final int ZORDER_HAND_BASE = 10000;
    public static final int ZORDER_OVERLAPPING_ROW_BASE = 9000;
    public static final int ZORDER_TABLE_MAX = 6999;
    public static final int ZORDER_CARD_TABLE_VIEW_MAX = ZORDER_BACKGROUND;
    public static final int ZORDER_SPLIT_SCREEN_VIEW_MAX = 6999;

    /**
     * Copies into a RectF created on first use; until the first call the clip stays null and
     * onDraw clips nothing.
     */
    public void setViewClip(RectF clip) {
        if (viewClipRect == null) {
            viewClipRect = new RectF();
        }
        viewClipRect.set(clip);
    }
}
