/*
 * Maps Android rects, points and pointer coordinates through a Matrix, reads translation, signed
 * uniform scale and rotation out of its nine values, and builds new matrices from those parts or
 * from a Transformer. All methods share three static scratch arrays that each call overwrites, and
 * two single Transformable adapters that are rebound on every call, so calls must not run at the
 * same time or nest inside one another. Matrices taken from the TempCache pool here are handed to
 * the caller, who may release them back; interpolate also uses that pool for its own scratch
 * matrix.
 */
package com.prilarex.util.android.graphics;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * A collection of utility functions parallel to the methods of {@link Matrix}.
 */
public class Matrices {

    /**
     * Scratch for apply(Rect): left, top, right, bottom, mapped together in one mapPoints call as
     * two points.
     */
    private static final float[] pts = new float[4];
    private static final float[] pt = new float[2];
    private static final float[] cells = new float[9];

    /**
     * Maps only the top-left and bottom-right corners, so the result is not re-sorted the way
     * Matrix.mapRect sorts its output, and coordinates are truncated toward zero by the int casts.
     * A null destRect gets a new Rect.
     */
    public static Rect apply(Matrix m, Rect sourceRect, Rect destRect) {
        if (destRect == null) {
            destRect = new Rect();
        }
        pts[0] = sourceRect.left;
        pts[1] = sourceRect.top;
        pts[2] = sourceRect.right;
        pts[3] = sourceRect.bottom;

        m.mapPoints(pts);

        destRect.set((int) pts[0], (int) pts[1], (int) pts[2], (int) pts[3]);
        return destRect;
    }

    public static Point apply(Matrix m, Point sourcePt, Point destPt) {
        if (destPt == null) {
            destPt = new Point();
        }
        Matrices.pt[0] = sourcePt.x;
        Matrices.pt[1] = sourcePt.y;

        m.mapPoints(pt);

        destPt.set((int) pt[0], (int) pt[1]);

        return destPt;
    }

    /**
     * Only x and y are mapped; every other field of out keeps its value, or stays zero when out is
     * newly created.
     */
    public static MotionEvent.PointerCoords apply(Matrix m, MotionEvent.PointerCoords in, MotionEvent.PointerCoords out) {
        pt[0] = in.x;
        pt[1] = in.y;

        m.mapPoints(pt);
        if (out == null) {
            out = new MotionEvent.PointerCoords();
        }
        out.x = pt[0];
        out.y = pt[1];
        return out;
    }

    /**
     * For a rotation by theta at uniform scale s, MSCALE_X holds s cos theta and MSKEW_Y holds s
     * sin theta, so atan2 recovers theta in radians; a 90 degree rotation gives skewY 1 and scaleX
     * 0, hence pi/2.
     */
    public static double getRotate(Matrix m) {
        m.getValues(cells);
        return Math.atan2(cells[Matrix.MSKEW_Y], cells[Matrix.MSCALE_X]);
    }

    /**
     * Signed square root of the determinant: uniform scale 2 gives det 4 and returns 2.0, while
     * the same scale with a mirror gives det -4 and returns -2.0. Multiplying det by its sign
     * keeps the square root argument non-negative.
     */
    public static float getScale(Matrix m) {
        m.getValues(cells);
        float det = getDeterminant();
        return (float)(Math.signum(det) * Math.sqrt(Math.signum(det) * det));
    }

    /**
     * Reads the 2x2 linear part from cells, so the caller must fill cells with getValues first.
     */
    private static float getDeterminant() {
        return cells[Matrix.MSCALE_X] * cells[Matrix.MSCALE_Y] - cells[Matrix.MSKEW_X] * cells[Matrix.MSKEW_Y];
    }

    public static float getXScale(Matrix m) {
        m.getValues(cells);
        return cells[Matrix.MSCALE_X];
    }

    public static float getYScale(Matrix m) {
        m.getValues(cells);
        return cells[Matrix.MSCALE_Y];
    }

    public static float getXTranslate(Matrix m) {
        m.getValues(cells);
        return cells[Matrix.MTRANS_X];
    }

    public static float getYTranslate(Matrix m) {
        m.getValues(cells);
        return cells[Matrix.MTRANS_Y];
    }

    public static float[] getXYTranslate(Matrix m) {
        m.getValues(cells);
        return new float[] {cells[Matrix.MTRANS_X], cells[Matrix.MTRANS_Y]};
    }

    /**
     * Keeps only the translation; a null mOut comes from the pool already reset.
     */
    public static Matrix getTranslate(Matrix mIn, Matrix mOut) {
        mIn.getValues(cells);
        if (mOut == null) {
            mOut = TempCache.tempMatrices.alloc();
        }
        mOut.setTranslate(cells[Matrix.MTRANS_X], cells[Matrix.MTRANS_Y]);
        return mOut;
    }

    public static Matrix getRotate(Matrix mIn, Matrix mOut) {
        mIn.getValues(cells);
        if (mOut == null) {
            mOut = TempCache.tempMatrices.alloc();
        }
        // This divides by the square root of |det|, so a scale-2 rotation ends up with scale 1;
        // a zero determinant yields infinities or NaN.
        float scaleFactor = (float) Math.sqrt(Math.abs(getDeterminant()));
        cells[Matrix.MSCALE_X] /= scaleFactor;
        cells[Matrix.MSCALE_Y] /= scaleFactor;
        cells[Matrix.MSKEW_X] /= scaleFactor;
        cells[Matrix.MSKEW_Y] /= scaleFactor;
        cells[Matrix.MTRANS_X] = 0;
        cells[Matrix.MTRANS_Y] = 0;
        mOut.setValues(cells);
        return mOut;
    }

    /**
     * Uniform scale by the signed factor from getScale, so a mirrored input gives a negative scale
     * on both axes; rotation, skew and translation are dropped.
     */
    public static Matrix getScale(Matrix mIn, Matrix mOut) {
        if (mOut == null) {
            mOut = TempCache.tempMatrices.alloc();
        }
        float scaleFactor = getScale(mIn);
        mOut.setScale(scaleFactor, scaleFactor);
        return mOut;
    }

    /**
     * A negative determinant means the linear part flips orientation.
     */
    public static boolean isReflection(Matrix m) {
        m.getValues(cells);
        return getDeterminant() < 0;
    }

    /**
     * Lets a Transformer map a RectF; it holds its two rects only for the length of one transform
     * call.
     */
    private static final class RectFTransformable implements Transformable {
        RectF rectIn;
        RectF rectOut;

        @Override
        public void transform(Matrix m) {
            m.mapRect(rectOut, rectIn);
        }

        RectFTransformable of(RectF rin, RectF rout) {
            this.rectIn = rin;
            this.rectOut = rout;
            return this;
        }
    }

    /**
     * Appends each matrix handed to it, so result maps points first through its old contents and
     * then through m.
     */
    private static final class MatrixTransformable implements Transformable {
        Matrix result;

        @Override
        public void transform(Matrix m) {
            result.postConcat(m);
        }

        MatrixTransformable of(Matrix m) {
            result = m;
            return this;
        }
    }

    private static final RectFTransformable rectFTransformable = new RectFTransformable();
    private static final MatrixTransformable matrixTransformable = new MatrixTransformable();

    /**
     * rectOut is set to rectIn first so that a Transformer that never calls back, such as the
     * identity, still returns a copy of the input.
     */
    public static RectF transform(Transformer xformer, RectF rectIn, RectF rectOut) {
        if (rectOut == null) {
            rectOut = new RectF();
        }
        rectOut.set(rectIn);
        xformer.transform(rectFTransformable.of(rectIn, rectOut));
        return rectFTransformable.rectOut;
    }

    /**
     * Post-concatenates the transformer's matrix onto matrixInOut in place, or onto a new identity
     * matrix when it is null.
     */
    public static Matrix transform(Transformer xformer, Matrix matrixInOut) {
        Matrix matrix = matrixInOut == null ? new Matrix() : matrixInOut;
        xformer.transform(matrixTransformable.of(matrix));
        return matrixTransformable.result;
    }

    /**
     * Builds the transformer's matrix on a reset pooled matrix, inverts it into a second pooled
     * matrix and post-concatenates that inverse, so the result takes points back out of the
     * transformer's space. Both pooled matrices return to the pool before this returns.
     */
    public static Matrix inverseTransform(Transformer xformer, Matrix matrixInOut) {
        if (matrixInOut == null) {
            matrixInOut = new Matrix();
        }
        Matrix tmp = TempCache.tempMatrices.alloc();
        xformer.transform(matrixTransformable.of(tmp));
        Matrix tmp2 = TempCache.tempMatrices.alloc();
        matrixTransformable.result.invert(tmp2);
        matrixInOut.postConcat(tmp2);
        TempCache.tempMatrices.release(tmp);
        TempCache.tempMatrices.release(tmp2);
        return matrixInOut;
    }

    /**
     * Splits each matrix into translation, signed uniform scale and rotation, interpolates each
     * linearly by f and rebuilds as scale, then rotate, then translate. Example: m1 identity, m2
     * scale 2 then translate (10, 0), f 0.5 gives scale 1.5 and translation (5, 0). The angle is
     * rounded to whole degrees, and the result comes from the pool for the caller to release.
     */
    public static Matrix interpolate(Matrix m1, Matrix m2, float f) {
        // allocDirty is enough because set overwrites every value before any read.
        Matrix mTemp = TempCache.tempMatrices.allocDirty();

        mTemp.set(m1);
        float x = Matrices.getXTranslate(m1);
        float y = Matrices.getYTranslate(m1);
        // Removing the translation and then dividing out the scale leaves only the rotation for
        // getRotate to read.
        mTemp.postTranslate(-x, -y);
        float sx1 = Matrices.getScale(m1);
        // sy is the magnitude, so with a negative signed scale only the x axis is flipped back
        // when the scale is divided out.
        float sy1 = sx1 > 0 ? sx1 : -sx1;
        mTemp.preScale(1 / sx1, 1 / sy1);
        double theta = Matrices.getRotate(mTemp);

        mTemp.set(m2);
        float x2 = Matrices.getXTranslate(m2);
        float y2 = Matrices.getYTranslate(m2);
        mTemp.postTranslate(-x2, -y2);
        float sx2 = Matrices.getScale(m2);
        float sy2 = sx2 > 0 ? sx2 : - sx2;
        mTemp.preScale(1 / sx2, 1 / sy2);
        double dTheta = Matrices.getRotate(mTemp) - theta;

        float dx = x2 - x;
        float dy = y2 - y;

        Matrix tweened = TempCache.tempMatrices.alloc();
        tweened.setScale((sx2 - sx1) * f + sx1, (sy2 - sy1) * f + sy1);
        tweened.postRotate((float)Math.round((dTheta * f + theta)*180/Math.PI));
        tweened.postTranslate(dx * f + x, dy * f + y);

        TempCache.tempMatrices.release(mTemp);

        return tweened;
    }

    /**
     * mOut must be non-null; it receives the inverse that Matrix.invert computes.
     */
    public static Matrix inverse(Matrix mIn, Matrix mOut) {
        mIn.invert(mOut);
        return mOut;
    }
}
