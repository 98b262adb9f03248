/*
 * Lists the card backs of one remote asset and builds a drawable for it, centred on the origin, so
 * callers get an image at once and the real one later. A call returns either the cached bitmap or
 * a bundled placeholder, then fetches the asset image from the cards service in the background.
 * Only bitmaps at DEFAULT_DENSITY are cached, and each time the cache is set the shared outline
 * path is rebuilt to match. When a callback is given, the fetched drawable goes to it on the UI
 * thread; otherwise an AssetChangedEvent on the game event bus tells listeners to draw again.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.prilarex.android.util.compat.ResourcesCompat;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.Paints;
import com.prilarex.cards.app.util.ScreenUtils;
import com.prilarex.cards.rest.api.AssetDTO;
import com.prilarex.cards.rest.api.CardBackAssetDTO;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.utils.Callback;

import javax.ws.rs.client.InvocationCallback;

public class RemoteCardBackInfo implements CardBackInfo {
    /**
     * Density that marks a bitmap as cacheable and that every bitmap is stamped with, so scaled
     * sizes are measured against it.
     */
    private static final int DEFAULT_DENSITY = 480;
    private final GameController controller;
    private final AssetDTO asset;
    /**
     * Cached bitmap at DEFAULT_DENSITY; it holds the placeholder until a fetch at that density
     * finishes and replaces it.
     */
    private Bitmap bitmap;

    /**
     * Outline matching the current cached bitmap, reset and refilled in place on each cache
     * change.
     */
    private Path outlinePath;
    public RemoteCardBackInfo(AssetDTO assetDTO, GameController controller) {
        this.asset = assetDTO;
        this.controller = controller;
        outlinePath = new Path();
    }

    @Override
    public String getLabel() {
        return asset.getLabel();
    }

    @Override
    public Drawable createDrawable() {
        // No callback, so this returns the cached bitmap or a placeholder at once and relies on
        // the AssetChangedEvent to announce the fetched image.
        return createDrawable(CardsApplication.get(), DEFAULT_DENSITY, null);
    }

    @Override
    public BitmapDrawable createDrawable(Context context, int density, final Callback<BitmapDrawable> callback) {
        boolean reallyGotBitmap = false;
        BitmapDrawable drawable = null;
        // Any density other than DEFAULT_DENSITY always misses the cache and starts a new fetch.
        if (bitmap != null && density == DEFAULT_DENSITY) {
            // got our whole answer!
            drawable = new BitmapDrawable(context.getResources(), bitmap);
            reallyGotBitmap = true;
        } else {
            // first fetch a sensible bitmap
            Resources rs = context.getResources();
            // With a callback no placeholder is loaded, so this method returns null and the
            // callback receives the image later.
            if (callback == null) {
                // The placeholder resource is chosen by density suffix, for example density 480
                // looks up "card_back_default_" followed by suffixMap.get(480).
                int resid = rs.getIdentifier("card_back_default_" + ScreenUtils.suffixMap.get(density), "drawable", "com.prilarex.cards");
                drawable = (BitmapDrawable) ResourcesCompat.getDrawable(rs, resid, context.getTheme());
                configureBitmap(drawable.getBitmap(), context);
                // The placeholder is cached at the default density, so the outline fits the
                // placeholder until the fetched bitmap replaces it.
                if (density == DEFAULT_DENSITY) {
                    setDefaultDensityBitmap(drawable.getBitmap(), context);
                }
            }
            // The fetch runs even when a placeholder was just returned, so the real image follows.
            fetchBitmap(context, density, callback);
        }
        if (drawable != null) {
            configureDrawable(drawable, context);
        }

        // The callback is called here only on a cache hit; otherwise fetchBitmap calls it when the
        // request ends.
        if (callback != null && reallyGotBitmap) {
            callback.call(drawable);
        }
        return drawable;
    }

    private void configureBitmap(Bitmap targetBitmap, Context context) {
        // Stamping DEFAULT_DENSITY makes getScaledWidth scale from 480, so a 240 px wide bitmap
        // measures 240 on a 480 dpi screen and 120 on a 240 dpi screen.
        targetBitmap.setDensity(DEFAULT_DENSITY);
        targetBitmap.setHasMipMap(true);
    }

    private void setDefaultDensityBitmap(Bitmap bitmap, Context context) {
        this.bitmap = bitmap;
        outlinePath.reset();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float formFactorScalingFactor = ScreenUtils.getFormFactorCardScaling(context);
        int w = (int) (bitmap.getScaledWidth(metrics) * formFactorScalingFactor);
        int h = (int) (bitmap.getScaledHeight(metrics) * formFactorScalingFactor);
        // The inset is 1.5 dp in pixels, for example 4.5 px at display density 3.0, which pulls
        // the outline just inside the drawable bounds.
        float insetPx = 0.5f * 3 * metrics.density;

        String formFactor = "default";
        // Assets that are not CardBackAssetDTO keep the "default" form factor and so get rounded
        // corners.
        if (asset instanceof CardBackAssetDTO) {
            formFactor = ((CardBackAssetDTO) asset).getFormFactor();
        }
        // A form factor ending in "_square_corners" gets a plain rectangle; every other value gets
        // a rounded one.
        if (formFactor.endsWith("_square_corners")) {
            outlinePath.addRect(
                    -w /2f + insetPx, -h/ 2f + insetPx,
                    w /2f - insetPx, h /2f - insetPx,
                    Path.Direction.CCW);
        } else {
            RectF rect = new RectF(
                    -w /2f + insetPx, -h/ 2f + insetPx,
                    w /2f - insetPx, h /2f - insetPx);
            outlinePath.addRoundRect(rect, Paints.CARD_CORNER_RADIUS_PX, Paints.CARD_CORNER_RADIUS_PX, Path.Direction.CCW);
        }
    }

    private void configureDrawable(BitmapDrawable drawable, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float formFactorScalingFactor = ScreenUtils.getFormFactorCardScaling(context);
        // Width and height are computed the same way as in setDefaultDensityBitmap, so the outline
        // and the bounds line up.
        int w = (int) (drawable.getBitmap().getScaledWidth(metrics) * formFactorScalingFactor);
        int h = (int) (drawable.getBitmap().getScaledHeight(metrics) * formFactorScalingFactor);
        // Bounds are centred on the origin, for example a 300x420 scaled size gives (-150, -210,
        // 150, 210); an odd width such as 301 loses one pixel to integer division.
        drawable.setBounds(-w / 2, -h / 2, w / 2, h /2);
    }

    @Override
    public String getName() {
        return asset.getName();
    }

    private void fetchBitmap(final Context resourceContext, final int targetDensity, final Callback<BitmapDrawable> callback) {
        // The server is asked for the density chosen by AssetDTO.densityToRequest, and that same
        // value is passed as the decode density.
        final int requestedDensity = AssetDTO.densityToRequest(asset, targetDensity);
        controller.getCardsClient().getCardBack(asset.getName())
                .getImage(requestedDensity).buildGet().submit(new InvocationCallback<byte[]>() {
            @Override
            public void completed(final byte[] data) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDensity = requestedDensity;
                options.inScreenDensity = resourceContext.getResources().getDisplayMetrics().densityDpi;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Decoding uses the requested density and ARGB_8888; configureBitmap later
                // overwrites the bitmap density.
                final Bitmap tmpBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // Bytes that cannot be decoded give a null bitmap, which is reported as a failure.
                if (tmpBitmap == null) {
                    failed(null);
                    return;
                }
                // configure bitmap even if this isn't our final result
                configureBitmap(tmpBitmap, resourceContext);
                // Only a result at the default density updates the cache and outline; other
                // densities are handed out without being stored.
                if (targetDensity == DEFAULT_DENSITY) {
                    setDefaultDensityBitmap(tmpBitmap, resourceContext);
                }
                if (callback != null) {
                    // The drawable is built and delivered on the activity's UI thread, because the
                    // JAX-RS callback is not guaranteed to run there.
                    controller.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapDrawable result = new BitmapDrawable(resourceContext.getResources(), tmpBitmap);
                            configureDrawable(result, resourceContext);
                            callback.call(result);
                        }
                    });
                } else {
                    // Without a callback, listeners learn of the new cached bitmap only through
                    // this event.
                    controller.getGameClient().getEventBus().post(new RemoteCardBackStore.AssetChangedEvent());
                }
            }

            @Override
            public void failed(Throwable throwable) {
                // Without a callback a failure is silent and the placeholder stays in place.
                if (callback != null) {
                    controller.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.call(null);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean isEnabled() {
        HostedGameDTO hostedGame = controller.getHostedGame();
        // Enabled only while a hosted game exists and the local player is its owner.
        return hostedGame != null && controller.getPlayerId().equals(hostedGame.getOwnerPlayerId());
    }

    @Override
    public int getNominalWidth() {
        return asset.getWidth();
    }

    @Override
    public int getNominalHeight() {
        return asset.getHeight();
    }

    @Override
    public Path getOutline() {
        // The same Path instance is returned every time, so holders see it change when the cache
        // changes.
        return outlinePath;
    }
}
