/*
 * Loads card-back bitmaps from the store's default card back; only the key's density and cache
 * size are used, not which card it names.
 */
package com.prilarex.cards.app.gameplay.carddrawables;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.google.common.util.concurrent.SettableFuture;
import com.prilarex.cards.app.gameplay.displaysettings.CardBackInfo;
import com.prilarex.cards.app.gameplay.displaysettings.CardBackStore;
import com.prilarex.utils.Callback;

import java.util.concurrent.Future;

class CardBackCacheLoader implements CacheLoader {
    private final CardBackStore cardBackStore;

    public CardBackCacheLoader(CardBackStore cardBackStore) {
        this.cardBackStore = cardBackStore;
    }

    @Override
    public Future<?> loadDrawable(final Context context, final DrawableKey key, final Callback<DrawableValue> callback) {
        final int size = key.getCacheSize();
        final SettableFuture<Void> task = SettableFuture.create();
        // The default card back is read again on every load, so a change in the store shows on the
        // next load.
        CardBackInfo cardBack = cardBackStore.getDefaultCardBack();
        cardBack.createDrawable(context, key.resourceDensity, new Callback<BitmapDrawable>() {
            @Override
            public void call(BitmapDrawable bitmapDrawable) {
                if (!task.isCancelled()) {
                    // A null bitmap becomes an UNAVAILABLE value. If the future was cancelled
                    // first, nothing is reported at all.
                    if (bitmapDrawable == null) {
                        DrawableValue value = new DrawableValue(DrawableValue.CacheState.UNAVAILABLE, 0);
                        callback.call(value);
                    } else {
                        callback.call(new DrawableValue(bitmapDrawable.getBitmap(), size, 2));
                    }
                    task.set(null);
                }
            }
        });
        return task;
    }
}
