/*
 * Loads one cache entry asynchronously, reporting it through the callback; the returned future
 * tracks completion.
 */
package com.prilarex.cards.app.gameplay.carddrawables;

import android.content.Context;

import com.prilarex.utils.Callback;

import java.util.concurrent.Future;

public interface CacheLoader {
    Future<?> loadDrawable(Context context, DrawableKey key, Callback<DrawableValue> callback);
}
