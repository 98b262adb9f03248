/*
 * Adapts an android.graphics.Canvas to CanvasWrapper, forwarding each call while keeping a scale
 * factor in step with the canvas transforms. wrap either rebinds an existing wrapper to a new
 * canvas or creates one. The wrapper keeps a current WrapperState plus a stack of copies that save
 * pushes and restore pops, so getScale reports the scale at the current save depth. Only calls
 * made through the wrapper are tracked, so transforms or saves applied straight to the unwrapped
 * canvas put the recorded scale out of step.
 */
package com.prilarex.cards.app.gameplay.rendering;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import com.prilarex.util.android.graphics.Matrices;

import java.util.Stack;

public class Canvases {
    /**
     * Rebinds and returns the same wrapper when it is this class's own implementation, so repeated
     * calls allocate only a new state; null or any other CanvasWrapper yields a fresh wrapper.
     */
    public static CanvasWrapper wrap(CanvasWrapper reusableWrapper, Canvas c) {
        if (reusableWrapper instanceof ReusableCanvasWrapper) {
            return ((ReusableCanvasWrapper) reusableWrapper).wrap(c);
        } else {
            return new Canvases.ReusableCanvasWrapper(c);
        }
    }

    /**
     * Snapshot for one save level; clone copies the scale field, and the catch only satisfies the
     * checked exception, since the class is Cloneable.
     */
    private static class WrapperState implements Cloneable {
        float scale;

        @Override
        public WrapperState clone() {
            try {
                return (WrapperState) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new UnsupportedOperationException(e);
            }
        }
    }

    private static class ReusableCanvasWrapper implements CanvasWrapper {
        private Canvas canvas;
        private final Stack<WrapperState> state = new Stack<>();
        private WrapperState currentState;

        public ReusableCanvasWrapper(Canvas c) {
            wrap(c);
        }

        /**
         * Clears the save stack and resets the scale to 1, discarding any state left over from the
         * previous canvas.
         */
        CanvasWrapper wrap(Canvas c) {
            canvas = c;
            state.clear();
            currentState = new WrapperState();
            currentState.scale = 1f;
            return this;
        }

        @Override
        public void clipRect(float x1, float y1, float x2, float y2) {
            canvas.clipRect(x1, y1, x2, y2);
        }

        @Override
        public void clipRect(RectF r) {
            canvas.clipRect(r);
        }

        @Override
        public void concat(Matrix m) {
            currentState.scale *= Matrices.getScale(m);
            canvas.concat(m);
        }

        @Override
        public void drawColor(int colour, PorterDuff.Mode xfermode) {
            canvas.drawColor(colour, xfermode);
        }

        @Override
        public void drawLine(float x1, float y1, float x2, float y2, Paint p) {
            canvas.drawLine(x1, y1, x2, y2, p);
        }

        @Override
        public void drawLines(float[] coords, Paint p) {
            canvas.drawLines(coords, p);
        }

        @Override
        public void drawOval(RectF r, Paint p) {
            canvas.drawOval(r, p);
        }

        @Override
        public void drawPath(Path path, Paint p) {
            canvas.drawPath(path, p);
        }

        @Override
        public void drawRect(float x1, float y1, float x2, float y2, Paint p) {
            canvas.drawRect(x1, y1, x2, y2, p);
        }

        @Override
        public void drawRect(Rect r, Paint p) {
            canvas.drawRect(r, p);
        }

        @Override
        public void drawRect(RectF r, Paint p) {
            canvas.drawRect(r, p);
        }

        @Override
        public void drawRoundRect(RectF r, float rx, float ry, Paint p) {
            canvas.drawRoundRect(r, rx, ry, p);
        }

        @Override
        public void drawText(String s, float x, float y, Paint p) {
            canvas.drawText(s, x, y, p);
        }

        @Override
        public float getScale() {
            return currentState.scale;
        }

        @Override
        public void restore() {
            canvas.restore();
            // Each restore must follow a save made through this wrapper; otherwise state.pop
            // throws EmptyStackException after canvas.restore has already run.
            currentState = state.pop();
        }

        @Override
        public void rotate(float t) {
            canvas.rotate(t);
        }

        @Override
        public void rotate(float t, float x, float y) {
            canvas.rotate(t, x, y);
        }

        @Override
        public void save() {
            canvas.save();
            // Pushes a copy, so later scale changes alter only currentState and restore brings
            // back the value in force at this save.
            state.push(currentState.clone());
        }

        @Override
        public void scale(float sx, float sy) {
            canvas.scale(sx, sy);
            // Multiplies by the signed geometric mean of the two factors: sx=2, sy=8 gives prod 16
            // and multiplies the scale by 4; sx=-2, sy=8 gives -4; a zero factor makes the scale
            // 0.
            float prod = sx * sy;
            float signum = Math.signum(prod);
            currentState.scale *= signum * Math.sqrt(prod * signum);
        }

        @Override
        public void translate(float x, float y) {
            canvas.translate(x, y);
        }

        @Override
        public Canvas unwrapped() {
            return canvas;
        }
    }
}
