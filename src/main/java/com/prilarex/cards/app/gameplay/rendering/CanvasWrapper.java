/*
 * Mirrors the subset of android.graphics.Canvas clipping, drawing, transform and save/restore
 * calls that the rendering code uses. It adds getScale, for the scale factor built up by the
 * transforms applied so far, and unwrapped, for direct access to the underlying Canvas.
 */
package com.prilarex.cards.app.gameplay.rendering;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

public interface CanvasWrapper {
    void clipRect(float x1, float y1, float x2, float y2);

    void clipRect(RectF r);

    void concat(Matrix m);

    void drawColor(int colour, PorterDuff.Mode xfermode);

    void drawLine(float x1, float y1, float x2, float y2, Paint p);

    void drawLines(float[] coords, Paint p);

    void drawOval(RectF r, Paint p);

    void drawPath(Path path, Paint p);

    void drawRect(float x1, float y1, float x2, float y2, Paint p);

    void drawRect(Rect r, Paint p);

    void drawRect(RectF r, Paint p);

    void drawRoundRect(RectF r, float rx, float ry, Paint p);

    void drawText(String s, float x, float y, Paint p);

    /**
     * The Canvases implementation starts this at 1 on each wrap and changes it only in scale and
     * concat, so rotate and translate leave it unchanged.
     */
    float getScale();

    void restore();

    void rotate(float t);

    void rotate(float t, float x, float y);

    void save();

    void scale(float sx, float sy);

    void translate(float x, float y);

    Canvas unwrapped();
}
