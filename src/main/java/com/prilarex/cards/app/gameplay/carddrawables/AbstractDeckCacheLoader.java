/*
 * Base for deck loaders that paint a corner index of text lines and suit symbols onto a card
 * bitmap before it is cached. A static block runs once when the class loads. It reads the app's
 * display density and, on Android Lollipop or later, builds vector drawables for four suit symbols
 * with bounds centred on the origin. Below Lollipop the map is empty, so every label line is drawn
 * as text. Subclasses pass a decoded bitmap to renderCornerIndexOntoBitmap, and when labels are
 * switched off the bitmap is wrapped unchanged. The switch is volatile, so a change made on one
 * thread is seen by loads running on background threads.
 */
package com.prilarex.cards.app.gameplay.carddrawables;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.TextPaint;

import com.google.common.collect.ImmutableMap;
import com.prilarex.android.util.typeface.TypefaceProvider;
import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.rest.api.ResourceMetadataDTO;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.util.Collections;
import java.util.Map;

abstract public class AbstractDeckCacheLoader implements DeckCacheLoader {
    private volatile boolean showCornerIndexLabels;
    private static final float drawableDensityDpi;
    private static Map<String, VectorDrawableCompat> suitMap;

    static {
        // This runs at class load, so the application returned by CardsApplication.get() must
        // already exist before the class is first used.
        Resources resources = CardsApplication.get().getResources();
        Resources.Theme theme = CardsApplication.get().getTheme();
        drawableDensityDpi = resources.getDisplayMetrics().densityDpi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            suitMap = ImmutableMap.<String, VectorDrawableCompat>builder()
                    .put("♠", VectorDrawableCompat.create(resources, R.drawable.spades, theme))
                    .put("♥", VectorDrawableCompat.create(resources, R.drawable.hearts, theme))
                    .put("♦", VectorDrawableCompat.create(resources, R.drawable.diamonds, theme))
                    .put("♣", VectorDrawableCompat.create(resources, R.drawable.clubs, theme))
                    .build();
        } else {
            suitMap = Collections.emptyMap();
        }
        for (Drawable d : suitMap.values()) {
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            // Bounds are centred on the origin at half the intrinsic size, so 96 x 96 gives
            // -24..24. Drawing after a translate to a point therefore centres the symbol on that
            // point.
            d.setBounds(-w / 4, -h / 4, w / 4, h / 4);
        }
    }

    public AbstractDeckCacheLoader(boolean showCornerIndexLabels) {
        this.showCornerIndexLabels = showCornerIndexLabels;
    }

    @Override
    public void setShowCornerIndexLabels(boolean b) {
        showCornerIndexLabels = b;
    }

    /**
     * @param bitmapDensity the resource density to which <code>bitmap</code> is scaled.
     */
    protected DrawableValue renderCornerIndexOntoBitmap(Context context, Bitmap bitmap, int bitmapDensity,
                                                        ResourceMetadataDTO metadata, int size) {
        // Null metadata skips labelling regardless of the switch and wraps the bitmap with the
        // same trailing 0 as the switched-off path.
        return metadata != null
                ? renderCornerIndexOntoBitmap(context, bitmap, bitmapDensity,
                                              metadata.getCornerIndexLabel(),
                                              metadata.getCornerIndexColour(),
                                              size,
                                              metadata.getOrientation())
                : new DrawableValue(bitmap, size, 0);
    }

    protected DrawableValue renderCornerIndexOntoBitmap(Context context, Bitmap bitmap, int bitmapDensity,
                                                        String cornerIndexLabel, int cornerIndexColour, int size, int assetOrientation) {
        DrawableValue value;
        if (showCornerIndexLabels) {
            // Canvas needs a mutable bitmap, so an immutable one is copied in its own config
            // before drawing.
            if (!bitmap.isMutable()) {
                bitmap = bitmap.copy(bitmap.getConfig(), true);
            }
            Canvas canvas = new Canvas(bitmap);
            // The dimension resources below act as default-density units. Scaling the canvas by
            // bitmapDensity over the default density maps them onto the bitmap: a bitmap at twice
            // the default density draws everything twice as large.
            float scaleFactor = (1f * bitmapDensity / LRUCardDrawableCache.DEFAULT_DENSITY.density);
            canvas.scale(scaleFactor, scaleFactor);
            Resources resources = context.getResources();
            int fontSizePx = resources.getDimensionPixelSize(R.dimen.corner_index_font_size);
            int cornerIndexOffsetX = resources.getDimensionPixelOffset(R.dimen.corner_index_x);
            int cornerIndexOffsetY = resources.getDimensionPixelOffset(R.dimen.corner_index_y);
            Typeface typeface = ServiceRegistry.get().getService(TypefaceProvider.class).getTypeface("fjallaone_regular");
            Paint cornerIndexPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            cornerIndexPaint.setStyle(Paint.Style.FILL);
            cornerIndexPaint.setTypeface(typeface);
            cornerIndexPaint.setTextSize(fontSizePx);
            cornerIndexPaint.setColor(cornerIndexColour);
            cornerIndexPaint.setAlpha(255);
            Paint cornerIndexStrokePaint = new Paint(cornerIndexPaint);
            cornerIndexStrokePaint.setColor(0xFFFFFFFF);
            cornerIndexStrokePaint.setStyle(Paint.Style.STROKE);
            cornerIndexStrokePaint.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.corner_index_stroke_width));
            Paint cornerIndexCutoutBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
            cornerIndexCutoutBackground.setStyle(Paint.Style.FILL);
            cornerIndexCutoutBackground.setColor(0xffffffff);
            // SRC_ATOP paints only where the bitmap already has alpha, so the white cutout whitens
            // the corner without filling transparent pixels outside the card's outline.
            cornerIndexCutoutBackground.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawRect(0, 0, resources.getDimension(R.dimen.corner_index_cutout_width), resources.getDimension(R.dimen.corner_index_cutout_height), cornerIndexCutoutBackground);

            // Each entry is one label line. A line that exactly matches a key of suitMap is drawn
            // as that symbol, and any other line is drawn as text.
            String[] lines = cornerIndexLabel.split("\n");
            float maxWidth = resources.getDimension(R.dimen.corner_index_cutout_width);
            float[] widths = new float[lines.length];
            int i = -1;

            for (String line : lines) {
                if (suitMap.containsKey(line)) {
                    ++i;
                    // Converts the symbol's bounds width from the drawable's density to
                    // default-density units, the same units measureText gives under the scaled
                    // canvas.
                    widths[i] = (float) (suitMap.get(line).getBounds().width() / drawableDensityDpi * LRUCardDrawableCache.DEFAULT_DENSITY.density);
                } else {
                    ++i;
                    widths[i] = cornerIndexPaint.measureText(line);
                }
            }


            float y = cornerIndexOffsetY;
            Paint.FontMetrics fm = new Paint.FontMetrics();
            cornerIndexPaint.getFontMetrics(fm);
            int numLines = lines.length;

            for (i = 0; i < numLines; i++) {
                VectorDrawableCompat drawable = suitMap.get(lines[i]);
                if (drawable != null) {
                    float h = (float) (drawable.getBounds().height() / drawableDensityDpi * LRUCardDrawableCache.DEFAULT_DENSITY.density);
                    // The symbol is centred across the cutout width. Vertically, y minus
                    // fontSpacing plus half the leading is the baseline of the preceding text
                    // line, because y advanced by fontSpacing minus half the leading after it. The
                    // symbol's centre therefore sits 0.65 of its height below that baseline.
                    float centreX = cornerIndexOffsetX + .5f * maxWidth;
                    float centreY = y - cornerIndexPaint.getFontSpacing() + .5f * fm.leading + .65f * h;
                    float rescaleFactor = (1f * LRUCardDrawableCache.DEFAULT_DENSITY.density / drawableDensityDpi);
                    canvas.save();
                    canvas.translate(centreX, centreY);
                    canvas.scale(rescaleFactor, rescaleFactor);
                    drawable.draw(canvas);
                    canvas.restore();

                } else {
                    // Each text line is centred in the cutout: with maxWidth 40 and a measured
                    // width 20 it starts at offsetX + 10. Drawing the fill first and then the
                    // white stroke in the same place outlines the glyphs.
                    canvas.drawText(lines[i], cornerIndexOffsetX + .5f * (maxWidth - widths[i]), y, cornerIndexPaint);
                    canvas.drawText(lines[i], cornerIndexOffsetX + .5f * (maxWidth - widths[i]), y, cornerIndexStrokePaint);
                    // Only text lines advance y, so a suit line takes no line height of its own.
                    y += cornerIndexPaint.getFontSpacing() - .5f * fm.leading;
                }
            }
            value = new DrawableValue(bitmap, size, 1);
        } else {
            value = new DrawableValue(bitmap, size, 0);
        }
        return value;
    }
}
