/*
 * Describes a named card image that is sized from nominal pixel dimensions, can carry a colour
 * filter, reports its intrinsic size, and draws through a cache whose entries its CacheLoader
 * supplies.
 */
package com.prilarex.cards.app.gameplay.carddrawables;

import android.content.Context;
import android.graphics.ColorFilter;

import com.prilarex.cards.app.gameplay.CacheListener;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.utils.name.HasName;

public interface CardDrawable extends HasName {
    void setSize(Context context, int nominalWidthPx, int nominalHeightPx);
    void setColorFilter(ColorFilter filter);
    void clearColorFilter();
    int getIntrinsicHeight();
    int getIntrinsicWidth();
    float getFormFactorScaling();
    CacheLoader getCacheLoader();
    void draw(CanvasWrapper canvas, int cacheHint, CacheListener listener);
}
