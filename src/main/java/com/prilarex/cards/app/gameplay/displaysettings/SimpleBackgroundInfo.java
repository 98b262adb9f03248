/*
 * Describes one table background: it keeps its resource ids, name and enabled flag, resolves a
 * pile highlight colour once when built, and produces a small rounded thumbnail lazily. The first
 * createThumbnail call starts a background task that either reads a cached PNG named after the
 * background or scales the full-size drawable, masks its corners and writes that PNG to the cache.
 * When the task finishes on the UI thread it stores the drawable and runs the caller's callback.
 * Callers therefore get null at first and should ask again from the callback.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;

import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.util.android.graphics.TempCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

class SimpleBackgroundInfo implements BackgroundInfo {
    private final int bgResourceId;
    private final int labelResourceId;
    /**
     * Set when a load starts, so repeated createThumbnail calls made while the task runs do not
     * start a second task.
     */
    private boolean fetching;
    private Drawable thumbnailDrawable;
    private final String name;
    private final boolean enabled;
    private int pileHighlightColour;

    public SimpleBackgroundInfo(int bgResourceId, int labelResourceId, String name, int pileColourResourceId, boolean enabled) {
        this.bgResourceId = bgResourceId;
        this.labelResourceId = labelResourceId;
        this.name = name;
        // The colour is resolved once against the application theme, so later theme changes do not
        // alter the stored value.
        this.pileHighlightColour = ResourcesCompat.getColor(CardsApplication.get().getResources(), pileColourResourceId, CardsApplication.get().getTheme());
        this.enabled = enabled;
    }

    @Override
    public int getPileHighlightColour() {
        return pileHighlightColour;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLabel() {
        // Looked up from the application resources on every call rather than stored.
        return CardsApplication.get().getResources().getString(labelResourceId);
    }

    @Override
    public Drawable createThumbnail(Context context, Runnable callback) {
        // Returns null until the background task has delivered its result; the callback signals
        // that calling again will return the drawable.
        if (thumbnailDrawable == null && !fetching) {
            fetching = true;
            loadImage(context, name, callback);
        }
        return thumbnailDrawable;
    }

    @Override
    public BitmapDrawable createFullSizeDrawable() {
        // The resource must be a bitmap drawable, or this cast throws ClassCastException.
        return (BitmapDrawable) ResourcesCompat.getDrawable(CardsApplication.get().getResources(), bgResourceId, CardsApplication.get().getTheme());
    }

    /**
     * Changes thumbBitmap in place, so the bitmap must be mutable for the Canvas below. The mask
     * holds an opaque rounded rectangle inset by 2dp with 4dp corners; drawing it with DST_IN
     * keeps only the pixels under that rectangle. At density 2.0 a 320x180 bitmap keeps the area
     * from (4,4) to (316,176), with 8px corners.
     */
    static void applyRoundedMask(Context context, Bitmap thumbBitmap) {
        float density = context.getResources().getDisplayMetrics().density;

        // set result's alpha channel identical to the mask (discarding color data from mask)
        thumbBitmap.setHasAlpha(true);

        Bitmap mask = Bitmap.createBitmap(thumbBitmap.getWidth(), thumbBitmap.getHeight(), thumbBitmap.getConfig());
        mask.eraseColor(Color.TRANSPARENT);
        Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraser.setStyle(Paint.Style.FILL);
        eraser.setARGB(255, 0, 0, 0);
        Canvas maskCanvas = new Canvas(mask);
        float pad = 2 * density;
        // The RectF is borrowed dirty from a shared pool, so it is set before use and released
        // right after drawing.
        RectF rectF = TempCache.tempRectFs.allocDirty();
        rectF.set(pad, pad, thumbBitmap.getWidth() - pad, thumbBitmap.getHeight() - pad);
        maskCanvas.drawRoundRect(rectF, 4 * density, 4 * density, eraser);
        TempCache.tempRectFs.release(rectF);

        // blend
        Canvas tableau = new Canvas(thumbBitmap);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        tableau.drawBitmap(mask, 0, 0, eraser);
        // The mask is only needed for the blend, so its pixels are freed at once.
        mask.recycle();
    }

    private void loadImage(Context context, String name, Runnable callback) {
        AsyncTask<BackgroundInfo, Void, Drawable> imageLoader = new AsyncTask<BackgroundInfo, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(BackgroundInfo... backgroundInfos) {
                BackgroundInfo info = backgroundInfos[0];
                String fileName = info.getName() + ".png";
                File cacheDir = new File(context.getCacheDir(), "backgroundThumbnails");
                BitmapDrawable thumbnail = null;
                // mkdirs returns false when the directory already exists, so isDirectory covers
                // that case; if neither holds, null is delivered and no thumbnail appears.
                if (cacheDir.mkdirs() || cacheDir.isDirectory()) {
                    File cacheFile = new File(cacheDir, fileName);
                    // A cached PNG is reused without checking that it matches the current density
                    // or mask, so clearing the cache directory is the only way to refresh
                    // thumbnails.
                    if (cacheFile.canRead()) {
                        thumbnail = new BitmapDrawable(context.getResources(), cacheFile.getPath());
                    } else {
                        BitmapDrawable fullSizeDrawable = info.createFullSizeDrawable();
                        float density = context.getResources().getDisplayMetrics().density;
                        // At density 1.5 this gives 240x135 pixels; extractThumbnail centre-crops
                        // the source to that aspect before scaling.
                        int w = (int) (160 * density);
                        int h = (int) (90 * density);
                        Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(fullSizeDrawable.getBitmap(), w, h);

                        applyRoundedMask(context, thumbBitmap);

                        thumbnail = new BitmapDrawable(context.getResources(), thumbBitmap);
                        thumbnail.setGravity(Gravity.FILL);
                        try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                            thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        } catch (IOException ex) {
                            Logger.getLogger(SimpleBackgroundInfo.class.getName()).log(Level.WARNING, "Unable to write thumbnail", ex);
                            // A partly written file is removed so the next load regenerates it
                            // instead of reading it; the in-memory thumbnail is still returned.
                            cacheFile.delete();
                        }
                    }
                }
                return thumbnail;
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                // Runs on the UI thread, so the field is set before the callback runs and a
                // createThumbnail call made from the callback sees it.
                thumbnailDrawable = drawable;
                callback.run();
            }
        };
        // The task receives this instance as its single parameter, which it reads back as
        // backgroundInfos[0].
        imageLoader.execute(this);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
