package com.prilarex.cards.app.gameplay.displaysettings;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.prilarex.utils.name.HasName;

public interface BackgroundInfo extends HasName {
    boolean isEnabled();
    /**
     * May return null while the thumbnail is still being produced; the callback is then run when
     * it becomes available.
     */
    Drawable createThumbnail(Context context, Runnable callback);
    BitmapDrawable createFullSizeDrawable();
    String getLabel();

    /**
     * Get a preferred pile highlight colour for use with this background.
     * @return an ARGB colour.
     */
    int getPileHighlightColour();

    /**
     * Thumbnails use a 16:9 aspect ratio, in density-independent pixels.
     */
    int THUMBNAIL_WIDTH_DP   = 160;
    int THUMBNAIL_HEIGHT_DP = 90;
}
