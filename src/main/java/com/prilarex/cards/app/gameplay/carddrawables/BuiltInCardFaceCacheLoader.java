/*
 * Loads card-face bitmaps for a deck that is bundled as drawable resources in a given package,
 * then passes them through the base class's corner-index painter. The constructor takes the first
 * DeckProvider found by ServiceLoader and copies the deck's size and per-asset metadata from it.
 * loadDrawable resolves and decodes the resource for the key's density on an AsyncTask and reports
 * back on the main thread. loadDefaultDrawable does the same synchronously at density 480 and
 * memoizes results by card name until the label setting changes.
 */
package com.prilarex.cards.app.gameplay.carddrawables;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.google.common.util.concurrent.SettableFuture;
import com.prilarex.android.util.compat.ResourcesCompat;
import com.prilarex.cards.app.dlc.DLCDeckProvider;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.DeckDTO;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.utils.Callback;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Future;

public class BuiltInCardFaceCacheLoader extends AbstractDeckCacheLoader {
    private final DeckDTO deck;
    private final String packageName;
    private final Map<String, DeckProvider.ResourceMetadata> extendedMetadataMap;
    private final Map<String, DrawableValue> defaultBitmaps = new HashMap<>();

    public BuiltInCardFaceCacheLoader(Context context, String packageName, String deckName, boolean showCornerIndexLabels) {
        super(showCornerIndexLabels);
        ServiceLoader<DeckProvider> deckProviderServiceLoader = ServiceLoader.load(DeckProvider.class, context.getClassLoader());
        // Only the first provider is used; if none is registered, next() throws
        // NoSuchElementException.
        DeckProvider deckProvider = deckProviderServiceLoader.iterator().next();
        this.packageName = packageName;
        deck = new DeckDTO();
        DeckProvider.DeckMetadata metadata = deckProvider.getMetadata(deckName);
        deck.setWidth((metadata.width));
        deck.setHeight(metadata.height);
        deck.setName(deckName);
        extendedMetadataMap = metadata.resourceMap;
    }

    @Override
    public Future<?> loadDrawable(final Context context, final DrawableKey key, final Callback<DrawableValue> callback) {
        final int size = key.getCacheSize();
        final SettableFuture<Void> futureResult = SettableFuture.create();
        final AsyncTask<DrawableKey, Void, DrawableValue> task = new AsyncTask<DrawableKey, Void, DrawableValue>() {
            @Override
            protected DrawableValue doInBackground(DrawableKey... params) {
                DrawableValue value;
                try {
                    Resources resources = context.getResources();
                    String assetName = CardDTO.assetNameFromName(params[0].drawable.getName());
                    // The resource name combines deck name, asset name and the key's density, so
                    // each density is looked up as a separate resource.
                    String resourceName = DLCDeckProvider.drawableResourceName(deck.getName(), assetName, params[0].resourceDensity);
                    int resourceId = resources.getIdentifier(resourceName, "drawable", packageName);
                    // The cast requires every card-face resource to decode to a BitmapDrawable.
                    BitmapDrawable sourceDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(resources, resourceId, context.getTheme());
                    // Missing metadata is replaced by fixed label, colour and orientation defaults
                    // instead of skipping the label step.
                    DeckProvider.ResourceMetadata rm = extendedMetadataMap.get(assetName);
                    value = renderCornerIndexOntoBitmap(context, sourceDrawable.getBitmap(), params[0].resourceDensity, rm != null ? rm.cornerIndexLabel : "", rm != null ? rm.cornerIndexRgbColour : 0, size, rm != null ? rm.orientation : 0);
                } catch (Resources.NotFoundException e) {
                    // A resource that cannot be found yields an UNAVAILABLE value instead of
                    // failing the task.
                    value = new DrawableValue(DrawableValue.CacheState.UNAVAILABLE, 0);
                }
                return value;
            }

            @Override
            protected void onPostExecute(DrawableValue drawableValue) {
                // This runs on the main thread. Cancelling the returned future does not stop the
                // background work; it only suppresses the callback, and the future is set only
                // after the callback has run.
                if (!futureResult.isCancelled()) {
                    callback.call(drawableValue);
                    futureResult.set(null);
                }
            }
        };
        task.execute(key);
        return futureResult;
    }

    @Override
    public DeckDTO getDeck() {
        return deck;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void setShowCornerIndexLabels(boolean b) {
        super.setShowCornerIndexLabels(b);
        // Memoized default bitmaps were painted under the old setting, so they are dropped and
        // rebuilt on the next request.
        defaultBitmaps.clear();
    }

    @Override
    public DrawableValue loadDefaultDrawable(Context context, CardDrawable drawable, Callback<DrawableValue> callback) {
        // Runs on the calling thread and decodes at once on a miss, so the first call for each
        // card name pays for a resource load.
        DrawableValue dv = defaultBitmaps.get(drawable.getName());
        if (dv == null) {
            Resources resources = context.getResources();
            String assetName = CardDTO.assetNameFromName(drawable.getName());
            int resourceId = resources.getIdentifier(DLCDeckProvider.drawableResourceName(deck.getName(), assetName, 480), "drawable", packageName);
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(resources, resourceId, context.getTheme());
            DeckProvider.ResourceMetadata rm = extendedMetadataMap.get(assetName);
            // Uses density 480 and cache size 0, where loadDrawable uses the key's values.
            dv = renderCornerIndexOntoBitmap(context, bitmapDrawable.getBitmap(), 480, rm != null ? rm.cornerIndexLabel : "", rm != null ? rm.cornerIndexRgbColour : 0, 0, rm != null ? rm.orientation : 0);
            defaultBitmaps.put(drawable.getName(), dv);
        }
        return dv;
    }
}
