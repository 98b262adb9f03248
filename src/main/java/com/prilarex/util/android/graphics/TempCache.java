/*
 * Keeps per-type pools of reusable Rect, RectF and Matrix objects as a last-in first-out free
 * list; alloc takes the most recently released object and clears it, or builds a new one when the
 * list is empty.
 */
package com.prilarex.util.android.graphics;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class TempCache<T> {
    public static final TempCache<Rect> tempRects = new TempCache<Rect>() {

        @Override
        protected Rect newT() {
            return new Rect();
        }

        @Override
        protected Rect reset(Rect r) {
            r.setEmpty();
            return r;
        }
    };
    public static final TempCache<RectF> tempRectFs = new TempCache<RectF>() {

        @Override
        protected RectF newT() {
            return new RectF();
        }

        @Override
        protected RectF reset(RectF r) {
            r.setEmpty();
            return r;
        }
    };
    public static final TempCache<Matrix> tempMatrices = new TempCache<Matrix>() {

        @Override
        protected Matrix newT() {
            return new Matrix();
        }

        @Override
        protected Matrix reset(Matrix t) {
            t.reset();
            return t;
        }
    };
    private final Deque<T> freeList = new ArrayDeque<>();

    /**
     * Private, so the three pools declared above are the only instances.
     */
    private TempCache() {}

    public T alloc() {
        T t = freeList.pollFirst();
        return t == null ? newT() : reset(t);
    }

    /**
     * Skips reset, for callers that overwrite every value before reading.
     */
    public T allocDirty() {
        T t = freeList.pollFirst();
        return t == null ? newT() : t;
    }

    /**
     * There is no duplicate check: releasing the same object twice lets two later allocs hand it
     * to different callers.
     */
    public void release(T t) {
        freeList.addFirst(t);
    }

    public void releaseAll(Iterable<T> it) {
        for (T t : it) {
            release(t);
        }
    }

    protected abstract T newT();

    protected abstract T reset(T t);
}
