package com.prilarex.cards.app.gameplay.rendering;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.utils.Collector;

import java.util.Comparator;
import java.util.List;

/**
 * Something that is laid out within bounds, draws itself, and takes part in touch hit-testing
 * ordered by touch z-order.
 */
public interface Renderable {
    void invalidate();

    int getIntrinsicWidth();

    int getIntrinsicHeight();

    Rect getBounds();

    void onDraw(CanvasWrapper canvas);

    float[] getOffsetXY();

    int getTouchZOrder();

    /**
     * Adds any {@link Renderable}s that contain the specified point to the provided list.
     *
     * @param ptrCoords touch coordinates.
     * @param touchables receives affected children.
     */
    void getRenderablesAt(MotionEvent.PointerCoords ptrCoords, List<? super Renderable> touchables);

    void getRenderablesIn(Rect rect, Collector<? super Renderable> touchables);

    TouchState onFirstTouchEvent(GameController gameController, MotionEvent event);

    void postDeferredDraws();

    /** Sorts by touch z-order, highest first.
     * The higher the zOrder, the closer to the front of the screen.
     */
    Comparator<Renderable> TOUCH_ZORDER_COMPARATOR = new Comparator<Renderable>() {
        @Override
        public int compare(Renderable lhs, Renderable rhs) {
            // Reversed operands give descending order, so a touch z-order of 10000 sorts before 0.
            return rhs.getTouchZOrder() - lhs.getTouchZOrder();
        }
    };
}
