/*
 * Describes one card back design whose bitmap is found by name among drawable resources, with a
 * density suffix appended. The constructor loads it once at extra-extra-high density to record
 * nominal pixel sizes. Each createDrawable call resolves the resource for the requested density,
 * scales it for the display and form factor, centres its bounds on the origin and rebuilds the
 * outline path that getOutline returns. The outline therefore matches the latest call, and it is
 * empty after a failed one.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.prilarex.android.util.compat.ResourcesCompat;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.gameplay.Paints;
import com.prilarex.cards.app.util.ScreenUtils;
import com.prilarex.utils.Callback;
import com.prilarex.utils.name.HasName;

class SimpleCardBackInfo implements CardBackInfo, HasName {
    private static final String RESOURCE_PREFIX = "card_back_";
    private final String label;
    private final String name;
    private final boolean enabled;
    private Path path;

    private final int nominalWidth;
    private final int nominalHeight;

    public SimpleCardBackInfo(String name, int labelResourceId, boolean enabled) {
        this.label = CardsApplication.get().getString(labelResourceId);
        this.name = name;
        this.enabled = enabled;
        // Here we create a temporary drawable
        BitmapDrawable drawable = createDrawable(CardsApplication.get(), DisplayMetrics.DENSITY_XXHIGH, null);
        // from which the dimensions are retrieved.
        this.nominalWidth = drawable.getBitmap().getWidth();
        this.nominalHeight = drawable.getBitmap().getHeight();
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public Drawable createDrawable() {
        return createDrawable(CardsApplication.get(), DisplayMetrics.DENSITY_XXHIGH, null);
    }

    @Override
    public final BitmapDrawable createDrawable(Context context, int density, Callback<BitmapDrawable> callback) {
        Resources resources = context.getResources();
        // The name is card_back_<name>_<suffix>, with the suffix taken from ScreenUtils.suffixMap
        // for the density. getIdentifier returns 0 when nothing matches, and the lookup below then
        // throws NotFoundException.
        int id = resources.getIdentifier(RESOURCE_PREFIX+getName() + "_" + ScreenUtils.suffixMap.get(density), "drawable", "com.prilarex.cards");
        path = new Path();
        BitmapDrawable drawable;
        try {
            BitmapDrawable cardBackDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(resources, id, context.getTheme());
            Bitmap bitmap = cardBackDrawable.getBitmap();
            // Tagging the bitmap with the requested density makes getScaledWidth convert it to the
            // display density. For example, a 300px bitmap tagged 480dpi becomes 200px on a 320dpi
            // display, before the form-factor factor is applied.
            bitmap.setDensity(density);
            bitmap.setHasMipMap(true);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float formFactorScalingFactor = ScreenUtils.getFormFactorCardScaling(context);
            int w = (int) (bitmap.getScaledWidth(metrics) * formFactorScalingFactor);
            int h = (int) (bitmap.getScaledHeight(metrics) * formFactorScalingFactor);
            // Bounds are centred on (0,0). Integer division drops a pixel from odd sizes: w=201
            // gives -100 to 100.
            cardBackDrawable.setBounds(-w / 2, -h / 2, w / 2, h / 2);
            // The callback sees the drawable after its bounds are set but before the outline is
            // built.
            if(callback != null) {
                callback.call(cardBackDrawable);
            }
            // Inset of floor(1.5 × density) pixels on each side: 4px at density 3.0, 1px at
            // density 1.0.
            float pathWidth = (float) Math.floor(3 * metrics.density * 0.5);
            RectF rect = new RectF(-w / 2 + pathWidth, -h / 2 + pathWidth, w / 2 - pathWidth, h / 2 - pathWidth);
            path.addRoundRect(rect, Paints.CARD_CORNER_RADIUS_PX, Paints.CARD_CORNER_RADIUS_PX, Path.Direction.CCW);
            drawable = cardBackDrawable;
        } catch(Resources.NotFoundException ex) {
            // On a missing resource the callback also receives null, matching the return value.
            if(callback != null) {
                callback.call(null);
            }
            drawable = null;
        }
        return drawable;
    }

    @Override
    public int getNominalWidth() {
        return nominalWidth;
    }

    @Override
    public int getNominalHeight() {
        return nominalHeight;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public Path getOutline() {
        return path;
    }
}
