/*
 * Describes one card back: whether it can be picked, its label, an outline path, a nominal size,
 * and drawables made directly or for a given density with a callback.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.prilarex.utils.Callback;
import com.prilarex.utils.name.HasName;

public interface CardBackInfo extends HasName {
    boolean isEnabled();

    String getLabel();

    Drawable createDrawable();

    BitmapDrawable createDrawable(Context context, int density, Callback<BitmapDrawable> callback);

    int getNominalWidth();

    int getNominalHeight();

    Path getOutline();
}
