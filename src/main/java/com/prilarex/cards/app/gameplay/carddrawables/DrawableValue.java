/*
 * Cache entry holding a load state, an optional bitmap, its size and flag bits, plus the Future of
 * any fetch in progress. Apart from fetcher, entries are immutable; requested and unavailable
 * build copies with the new state, keeping bitmap and size but resetting flags to zero.
 */
package com.prilarex.cards.app.gameplay.carddrawables;

import android.graphics.Bitmap;

import java.util.concurrent.Future;

class DrawableValue
{

    enum CacheState
    {
        REQUESTED,UNAVAILABLE,AVAILABLE
    }

    Future<?> fetcher;

    final CacheState state;

    final Bitmap bitmap;
    final int size;
    final int flags;

    DrawableValue(int size)
    {
        this(CacheState.REQUESTED, size);
    }

    DrawableValue(CacheState state, int size)
    {
        this.state = state;
        this.bitmap = null;
        this.size = size;
        this.flags = 0;
    }

    /**
     * b must be non-null; its density is set to DENSITY_NONE so Android draws it at its pixel size
     * without density rescaling.
     */
    DrawableValue(Bitmap b, int size, CacheState cacheState, int flags)
    {
        this.state = cacheState;
        this.bitmap = b;
        this.size = size;
        this.bitmap.setDensity(Bitmap.DENSITY_NONE);
        this.flags = flags;
    }

    DrawableValue requested()
    {
        return bitmap == null ? new DrawableValue(CacheState.REQUESTED, size)
                : new DrawableValue(bitmap, size, CacheState.REQUESTED, 0);
    }

    DrawableValue unavailable()
    {
        return bitmap == null ? new DrawableValue(CacheState.UNAVAILABLE, size)
                : new DrawableValue(bitmap, size, CacheState.UNAVAILABLE, 0);
    }

    DrawableValue(Bitmap b, int size, int flags)
    {
        this(b, size, CacheState.AVAILABLE, flags);
    }

    public int getSize()
    {
        return size;
    }

    /**
     * Bit flags that can be combined with OR, for example 3 for a card back that shows corner
     * indices.
     */
    public static final int FLAG_SHOWS_CORNER_INDEX = 1;
    public static final int FLAG_CARD_BACK = 1<<1;

    public Bitmap getBitmap()
    {
        return bitmap;
    }
}
