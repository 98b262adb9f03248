/*
 * Describes one server-provided background and loads its images on demand through the cards
 * client. A small rounded thumbnail is requested at most once per instance and cached, and the
 * caller's callback runs when it is ready. The full-size image is fetched on every request and
 * delivered later as an AssetChangedEvent on the game client's event bus rather than returned.
 * Only the owner of the hosted game may pick it.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.client.CacheableRequest;
import com.prilarex.cards.client.GameClient;
import com.prilarex.cards.rest.api.AssetDTO;
import com.prilarex.cards.rest.api.BackgroundDTO;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.InvocationCallback;

public class RemoteBackgroundInfo implements BackgroundInfo {
    private final GameController controller;
    private final BackgroundDTO asset;
    private Drawable thumbnail;

    /**
     * Set at the first thumbnail request and never cleared in this class, so each instance
     * requests its thumbnail at most once, even if that request yields nothing.
     */
    private boolean fetchingThumbnail;

    RemoteBackgroundInfo(BackgroundDTO asset, GameController controller){
        this.asset = asset;
        this.controller = controller;
    }

    @Override
    public String getLabel() {
        return asset.getLabel();
    }

    @Override
    public Drawable createThumbnail(Context context, Runnable callback) {
        // Returns null until the download has finished. Only the callback passed with the first
        // call runs when the thumbnail arrives; callbacks from later calls are not used.
        if (thumbnail == null && !fetchingThumbnail) {
            fetchingThumbnail = true;
            loadImage(context, asset.getName(), callback);
        }
        return thumbnail;
    }

    @Override
    public BitmapDrawable createFullSizeDrawable() {
        // The image is not returned here: this call only starts a download, and the result is
        // posted later as an ASSET_LOADED AssetChangedEvent.
        fetchFullSizeBitmap();
        return null;
    }

    private BitmapDrawable createDrawableFromBitmap(Bitmap fullSizeBitmap) {
        return new BitmapDrawable(controller.getActivity().getResources(), fullSizeBitmap);
    }

    @Override
    public int getPileHighlightColour() {
        return asset.getPileColour();
    }

    @Override
    public String getName() {
        return asset.getName();
    }

    private void loadImage(final Context context, String name, final Runnable callback) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // The thumbnail size is 160 by 90 density-independent pixels, converted to pixels and
        // truncated. At density 1.5 this requests 240 by 135.
        float w = 160 * displayMetrics.density;
        float h = 90 * displayMetrics.density;
        CacheableRequest rsrc = controller.getCardsClient()
                .getBackground(name)
                .getThumbnail((int)w, (int)h);

        rsrc.buildGet().submit(new SimpleMainThreadCallback<byte[]>(controller.getActivity()) {
            @Override
            protected void completedImpl(byte[] data) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The bitmap is made mutable because applyRoundedMask's return value is not used,
                // so the mask has to be applied to this bitmap itself.
                options.inMutable = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap tmpBmp = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
                // Bytes that cannot be decoded give a null bitmap, and no thumbnail is shown.
                if (tmpBmp == null) {
                    return;
                }
                SimpleBackgroundInfo.applyRoundedMask(context, tmpBmp);
                RemoteBackgroundInfo.this.thumbnail = new BitmapDrawable(context.getResources(), tmpBmp);
                // The callback runs on the main thread after the thumbnail field is set, so a new
                // createThumbnail call from it gets the drawable.
                callback.run();
            }
        });
    }

    private void fetchFullSizeBitmap() {
        DisplayMetrics displayMetrics = controller.getActivity().getResources().getDisplayMetrics();
        final int densityDpi = displayMetrics.densityDpi;
        // AssetDTO.densityToRequest picks which stored density to ask for. Decoding then scales
        // from that density to the device's, so a 320 dpi image on a 480 dpi screen comes out 1.5
        // times larger.
        final int requestedDensity = AssetDTO.densityToRequest(asset, densityDpi);
        CacheableRequest rsrc = controller.getCardsClient()
                .getBackground(asset.getName())
                .getImage(requestedDensity);
        // Unlike the thumbnail request, this callback is not tied to the main thread, so decoding
        // happens wherever it is called. Only drawable creation and the event are moved to the
        // main thread.
        rsrc.buildGet().submit(new InvocationCallback<byte[]>() {
            @Override
            public void completed(byte[] bytes) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTargetDensity = densityDpi;
                options.inDensity = requestedDensity;
                options.inScaled = true;
                final Bitmap tmpBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
                Handler mainThreadHandler = new Handler(controller.getActivity().getMainLooper());
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BitmapDrawable bitmapDrawable = createDrawableFromBitmap(tmpBitmap);
                        GameClient gameClient = controller.getGameClient();
                        // With no game client there is no bus to post on, and the loaded image is
                        // dropped.
                        if (gameClient != null) {
                            gameClient.getEventBus().post(new RemoteBackgroundStore.AssetChangedEvent(RemoteBackgroundInfo.this, bitmapDrawable));
                        }
                    }
                });
            }

            @Override
            public void failed(Throwable throwable) {
                Logger.getLogger(RemoteBackgroundInfo.class.getName()).log(Level.WARNING, "Unable to fetch background.", throwable);
            }
        });
    }

    @Override
    public boolean isEnabled() {
    // Enabled only for the player who owns the hosted game; with no hosted game, every background
    // is disabled.
    return controller.getHostedGame() != null && controller.getPlayerId().equals(controller.getHostedGame().getOwnerPlayerId());
    }
}
