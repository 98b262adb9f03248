/*
 * Loader for one deck's card images, exposing the deck description, the corner-index setting and
 * default-drawable loading with a callback.
 */
package com.prilarex.cards.app.gameplay.carddrawables;

import android.content.Context;

import com.prilarex.cards.rest.api.DeckDTO;
import com.prilarex.utils.Callback;

public interface DeckCacheLoader extends CacheLoader
{
    void setShowCornerIndexLabels(boolean showCornerIndexLabels);
    DeckDTO getDeck();

    void dispose();

    DrawableValue loadDefaultDrawable(Context context, CardDrawable drawable, Callback<DrawableValue> callback);
}
