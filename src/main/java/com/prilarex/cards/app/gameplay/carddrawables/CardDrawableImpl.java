/*
 * Draws one card image by fetching the best available bitmap from a shared DrawableCache and
 * stretching it into a rectangle centred on the origin, sized in device pixels. setSize recomputes
 * that rectangle from nominal dimensions, and the colour-filter methods switch between two
 * preallocated paints.
 */
package com.prilarex.cards.app.gameplay.carddrawables;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.prilarex.cards.app.gameplay.CacheListener;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;

final class CardDrawableImpl implements CardDrawable {
    /**
     * Stays null until setColorFilter or clearColorFilter is first called; Canvas.drawBitmap
     * accepts a null paint.
     */
    private Paint currentPaint;
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private final String name;
    private final CacheLoader loader;
    private int widthDevicePx;
    private int heightDevicePx;
    private final float formFactorScaling;
    private final CardDrawables.DrawableCache cache;
    private final Paint normalPaint;
    private final Paint filterPaint;


    CardDrawableImpl(CardDrawables.DrawableCache cache,
                     final String name,
                     CacheLoader loader,
                     int w,
                     int h,
                     float formFactorScaling) {
        this.name = name;
        this.loader = loader;
        this.widthDevicePx = w;
        this.heightDevicePx = h;
        this.cache = cache;
        this.formFactorScaling = formFactorScaling;
        normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The rectangle is centred on the origin, so callers translate the canvas to the card's
        // centre before calling draw.
        dstRect.set(-widthDevicePx / 2f, -heightDevicePx / 2f, widthDevicePx / 2f, heightDevicePx / 2f);
    }

    @Override
    final public void setSize(Context context, int nominalWidthPx,
                              int nominalHeightPx) {
        Resources resources = context.getResources();
        int deviceDensity = resources.getDisplayMetrics().densityDpi;
        // Multiplies the nominal size by formFactorScaling and by device density over the default
        // density, then truncates. Nominal 100 with scaling 1.5 on a device at twice the default
        // density gives 300 px.
        widthDevicePx = (int) (formFactorScaling * nominalWidthPx * deviceDensity / LRUCardDrawableCache.DEFAULT_DENSITY.density);
        heightDevicePx = (int) (formFactorScaling * nominalHeightPx * deviceDensity / LRUCardDrawableCache.DEFAULT_DENSITY.density);
        dstRect.set(-widthDevicePx / 2f, -heightDevicePx / 2f, widthDevicePx / 2f, heightDevicePx / 2f);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        // The filter lives on the separate filter paint, so normalPaint stays unfiltered and
        // clearColorFilter can switch back without resetting anything.
        filterPaint.setColorFilter(filter);
        currentPaint = filterPaint;
    }

    @Override
    public void clearColorFilter() {
        currentPaint = normalPaint;
    }

    @Override
    public int getIntrinsicHeight() {
        return heightDevicePx;
    }

    @Override
    public int getIntrinsicWidth() {
        return widthDevicePx;
    }

    @Override
    public float getFormFactorScaling() {
        return formFactorScaling;
    }

    @Override
    public CacheLoader getCacheLoader() {
        return loader;
    }

    @Override
    public void draw(CanvasWrapper canvas, int cacheHint, CacheListener listener) {
        // The cache is asked using the canvas scale, so the bitmap's resolution can differ from
        // dstRect. srcRect always covers the whole bitmap, and drawBitmap stretches it onto the
        // fixed device-pixel rectangle.
        Bitmap bitmap = cache.getBestDrawable(this, canvas.getScale(), cacheHint, listener);
        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.unwrapped().drawBitmap(bitmap, srcRect, dstRect, currentPaint);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "CardDrawableImpl{" +
                "name='" + name + '\'' +
                '}';
    }
}
