/*
 * Static helpers for Android Rect and RectF: shrinking in place, converting between integer and
 * float rectangles, translating and unioning, plus a sentinel rectangle to start a union from. The
 * conversions and translate write into an output rectangle supplied by the caller, or allocate one
 * when it is null.
 */
package com.prilarex.util.android;

import android.graphics.Rect;
import android.graphics.RectF;

public class Rects {
    /**
     * Shared scratch instances; any caller may overwrite them, so their contents hold only until
     * the next use.
     */
    public static final Rect tmpRect = new Rect();
    public static final RectF tmpRectF = new RectF();

    public static void shrink(Rect r, int shrink) {
        shrink(r, shrink, shrink);
    }

    public static void shrink(Rect r, int shrinkX, int shrinkY) {
        // Each edge moves inward by the given amount: (0,0,100,50) shrunk by 10 gives
        // (10,10,90,40); negative amounts grow the rectangle instead.
        r.set(r.left + shrinkX, r.top + shrinkY, r.right - shrinkX, r.bottom - shrinkY);
    }

    public static void shrink(RectF r, float shrink) {
        r.set(r.left + shrink, r.top + shrink, r.right - shrink, r.bottom - shrink);
    }

    public static void shrink(RectF r, float shrinkX, float shrinkY) {
        r.set(r.left + shrinkX, r.top + shrinkY, r.right - shrinkX, r.bottom - shrinkY);
    }

    public static Rect toRect(RectF rin, Rect rout) {
        if (rout == null) {
            rout = new Rect();
        }
        // Each edge is rounded to the nearest int.
        rin.round(rout);
        return rout;
    }

    public static RectF toRectF(Rect rin, RectF rout) {
        if (rout == null) {
            rout = new RectF();
        }
        rout.set(rin.left, rin.top, rin.right, rin.bottom);
        return rout;
    }

    /**
     * Returns a new RectF, initialised such that any rectangle can be unioned
     * with it.
     * @return an inverted rectangle spanning from the largest to the smallest float value
     */
    public static RectF minBoundRectF() {
        return new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
    }

    public static boolean isMinBoundRect(RectF r) {
        // True for the sentinel and for any rectangle that is inverted on both axes.
        return r.right < r.left && r.bottom < r.top;
    }

    public static RectF translate(RectF rectIn, RectF rectOut, float dx, float dy) {
        if (rectOut == null) {
            rectOut = new RectF();
        }
        rectOut.set(rectIn.left + dx, rectIn.top + dy, rectIn.right + dx, rectIn.bottom + dy);
        return rectOut;
    }

    /**
     * Changes rect1 in place and returns it. Because RectF treats the inverted sentinel as empty,
     * the first union replaces it with rect2, and an empty rect2 leaves rect1 unchanged.
     */
    public static RectF union(RectF rect1, Rect rect2) {
        rect1.union(rect2.left, rect2.top, rect2.right, rect2.bottom);
        return rect1;
    }
}
