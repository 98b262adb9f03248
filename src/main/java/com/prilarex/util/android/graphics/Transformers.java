/*
 * Builds Transformers backed by a matrix: a base child-to-root matrix combined with an x/y offset
 * that can jump or animate. Each change to either part notifies an optional listener, and
 * getChildToRoot rebuilds the combined matrix into one reused field on every call.
 */
package com.prilarex.util.android.graphics;

import android.animation.ObjectAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.util.android.animation.MatrixEvaluator;

public class Transformers {
    /**
     * Rotates 90 degrees about the point (x, y).
     */
    public static Transformer rotate90(GameController controller, float x, float y) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90, x, y);
        return of(controller, matrix);
    }

    public static MatrixTransformer of(GameController controller, Matrix childToRoot) {
        return new MatrixTransformer(childToRoot, controller);
    }

    public interface TransformerListener {
        void onParentTransformChanged();
    }

    public static class MatrixTransformer implements Transformer {
        /**
         * Held by reference, so setBaseMatrix writes into the very matrix the constructor was
         * given.
         */
        private final Matrix baseChildToRoot;
        /**
         * Output of getChildToRoot, overwritten on each call; callers must copy it to keep it.
         */
        private final Matrix scratch = new Matrix();
        private final Matrix xyOffset = new Matrix();
        private final GameController controller;
        private boolean offsetInitialised = false;
        private TransformerListener listener;
        private ObjectAnimator xyOffsetAnim;

        public MatrixTransformer(Matrix childToRoot, GameController controller) {
            this.baseChildToRoot = childToRoot;
            this.controller = controller;
        }

        public void setListener(TransformerListener listener) {
            this.listener = listener;
        }

        @Override
        public void transform(Transformable xformable) {
            xformable.transform(getChildToRoot());
        }

        @Override
        public Matrix getChildToRoot() {
            // preConcat makes points pass through the offset first and the base after it.
            scratch.set(baseChildToRoot);
            scratch.preConcat(xyOffset);
            return scratch;
        }

        public void setBaseMatrix(Matrix childToRoot) {
            baseChildToRoot.set(childToRoot);
            if (listener != null) {
                listener.onParentTransformChanged();
            }
        }

        /**
         * A running animation is cancelled first so two animations never write the offset at once.
         * The first call always jumps, since offsetInitialised is false until then; later animated
         * calls tween over 400 ms, and the animator drives setXYOffset through the XYOffset
         * property name, notifying the listener on each frame.
         */
        public void setXY(float x, float y, boolean animated) {
            if (xyOffsetAnim != null && xyOffsetAnim.isRunning()) {
                xyOffsetAnim.cancel();
                xyOffsetAnim = null;
            }

            if (animated && offsetInitialised) {
                // Copies the current offset so the start value does not follow xyOffset while the
                // animator writes it.
                Matrix oldMatrix = new Matrix(xyOffset);
                Matrix newMatrix = new Matrix();
                newMatrix.setTranslate(x, y);
                xyOffsetAnim = ObjectAnimator.ofObject(this, "XYOffset", new MatrixEvaluator(), oldMatrix, newMatrix);
                xyOffsetAnim.setDuration(400);
                xyOffsetAnim.start();
            } else {
                // This path notifies the listener directly, as setBaseMatrix and setXYOffset do.
                xyOffset.setTranslate(x, y);
                if (listener != null) {
                    listener.onParentTransformChanged();
                }
            }
            offsetInitialised = true;
        }

        public void setXYOffset(Matrix m) {
            xyOffset.set(m);
            if (listener != null) {
                listener.onParentTransformChanged();
            }
        }

        public Matrix getXYOffset() {
            return xyOffset;
        }

        /**
         * No clipping is applied; rectOut is returned as given.
         */
        @Override
        public RectF getViewClipRect(RectF rectOut) {
            return rectOut;
        }

    }
}
