/*
 * Loads card face images for one named deck from a remote deck service and renders corner index
 * labels onto each decoded image. Each result is returned through a callback posted to the main
 * looper. On construction it borrows deck dimensions from the first DeckProvider's standard54
 * metadata, then requests the real deck and starts loading every asset at the default density into
 * defaultBitmaps. Until a remote default arrives, loadDefaultDrawable serves a matching built-in
 * bitmap and queues the caller's callback in callbackMap, and that asset's load drains the queue.
 * Failed image requests are retried a limited number of times before UNAVAILABLE is reported.
 */
package com.prilarex.cards.app.gameplay.carddrawables;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import com.google.common.collect.Maps;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.android.util.compat.ResourcesCompat;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.dlc.DLCDeckProvider;
import com.prilarex.cards.app.util.JAXRSClientUtils;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.client.DeckClient;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.DeckDTO;
import com.prilarex.cards.rest.api.ResourceMetadataDTO;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.utils.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Future;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.InvocationCallback;

public class RemoteCardFaceCacheLoader extends AbstractDeckCacheLoader
{
    /**
     * Default-density values keyed by full card name. Built-in placeholders marked REQUESTED sit
     * here until a successful remote load overwrites them.
     */
    private final Map<String, DrawableValue> defaultBitmaps = Maps.newHashMap();
    /**
     * Callbacks waiting on an asset's default-density load, keyed by asset name. The load's
     * callback removes them and runs each once, whether or not the load succeeded.
     */
    private final Map<String, List<Callback<DrawableValue>>> callbackMap = Maps.newHashMap();
    /**
     * Per-asset metadata handed to the corner-index renderer, rebuilt each time the deck is
     * fetched.
     */
    private final Map<String, ResourceMetadataDTO> extendedMetadataMap = Maps.newHashMap();
    private final DeckClient client;
    private DeckDTO deck;
    /**
     * Total attempts per image request, counting the first.
     */
    private static final int MAX_TRIES = 3;

    public RemoteCardFaceCacheLoader(CardsClient cardsClient, String deckName, boolean showCornerIndexLabels)
    {
        super(showCornerIndexLabels);
        this.client = cardsClient.getDeck(deckName);
        this.deck = new DeckDTO();
        deck.setName(deckName);
        // The deck uses these dimensions until the server's deck replaces it. iterator().next()
        // throws if no DeckProvider is registered.
        DeckProvider.DeckMetadata deckMetadata = ServiceLoader.load(
                DeckProvider.class,
                CardsApplication.get().getClassLoader()).iterator().next().getMetadata("standard54");
        deck.setWidth(deckMetadata.width);
        deck.setHeight(deckMetadata.height);

        fetchDefaultBitmaps();
    }

    private void fetchDefaultBitmaps()
    {
        client.getDeck().submit(new SimpleMainThreadCallback<DeckDTO>(CardsApplication.getContext())
        {
            @Override
            protected void completedImpl(DeckDTO d)
            {
                deck = d;
                final Context context = CardsApplication.get();
                extendedMetadataMap.clear();
                // Metadata is paired with assets by position, so assets past the end of the
                // metadata list get none.
                int i = 0;
                for (final String assetName : deck.getAssets())
                {
                    if (deck.getExtendedMetadata().size() > i)
                    {
                        extendedMetadataMap.put(assetName, deck.getExtendedMetadata().get(i++));
                    }
                    Callback<DrawableValue> callback = new Callback<DrawableValue>()
                    {
                        @Override
                        public void call(DrawableValue value)
                        {
                            if (value.state == DrawableValue.CacheState.AVAILABLE)
                            {
                                // Only successful loads are stored, but waiting callbacks run
                                // either way, so a failure still reaches them.
                                defaultBitmaps.put(CardDTO.name(deck.getName(), assetName), value);
                            }
                            List<Callback<DrawableValue>> callbacks = callbackMap.remove(assetName);
                            if (callbacks != null)
                            {
                                for (Callback<DrawableValue> callback : callbacks)
                                {
                                    callback.call(value);
                                }
                            }
                        }
                    };

                    loadDrawable(context, assetName, LRUCardDrawableCache.DEFAULT_DENSITY.density, 0, callback);
                }
            }
        });
    }

    @Override
    public void setShowCornerIndexLabels(boolean showCornerIndexLabels)
    {
        super.setShowCornerIndexLabels(showCornerIndexLabels);
        // Cached defaults were rendered with the old setting, so they are dropped and the deck and
        // all defaults are fetched again.
        defaultBitmaps.clear();
        fetchDefaultBitmaps();
    }

    @Override
    public DeckDTO getDeck()
    {
        return deck;
    }

    @Override
    public DrawableValue loadDefaultDrawable(Context context, CardDrawable drawable, Callback<DrawableValue> callback)
    {
        // A hit returns immediately and queues no callback.
        DrawableValue dv = defaultBitmaps.get(drawable.getName());
        if (dv == null)
        {
            Resources resources = context.getResources();
            CardDTO.deckNameFromName(drawable.getName());
            String assetName = CardDTO.assetNameFromName(drawable.getName());
            int id = 0;
            // Searches the built-in decks in order for a resource of the same asset at density 480
            // and takes the first that exists.
            for (String deckNameToSearch : DeckDTO.BUILTIN_DECKS)
            {
                String resourceName = DLCDeckProvider.drawableResourceName(deckNameToSearch,
                                                                           assetName,
                                                                           480);
                id = resources.getIdentifier(resourceName, "drawable", CardsApplication.get().getPackageName());
                if (id != 0) break;
            }
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(resources, id, context.getTheme());
            Bitmap bitmap = bitmapDrawable.getBitmap();
            List<Callback<DrawableValue>> callbacks = callbackMap.get(assetName);
            if (callbacks == null)
            {
                callbacks = new ArrayList<>(1);
                callbackMap.put(assetName, callbacks);
            }
            // Queues the caller's callback until this asset's remote default load finishes.
            callbacks.add(callback);

            if (bitmap != null)
            {
                // Stores the built-in bitmap as a REQUESTED placeholder under the card name, so
                // later calls return it directly without queuing more callbacks.
                DrawableValue newValue = new DrawableValue(bitmap, 0, DrawableValue.CacheState.REQUESTED, 0);
                defaultBitmaps.put(drawable.getName(), newValue);
                dv = newValue;
            }
            else
            {
                throw new IllegalStateException("Unable to find builtin bitmap for asset " + assetName);
            }
        }
        return dv;
    }

    @Override
    public Future<?> loadDrawable(final Context context,
                                  final DrawableKey key,
                                  final Callback<DrawableValue> callback)
    {
        String assetName = CardDTO.assetNameFromName(key.drawable.getName());
        // Passes the key's cache size, which LRUCardDrawableCache also used as the placeholder's
        // predicted size, so the rendered value can match it.
        return loadDrawable(context, assetName, key.resourceDensity, key.getCacheSize(), callback);
    }

    @Override
    public void dispose()
    {
        // Cancels fetches attached to the cached default values.
        for (DrawableValue dv : this.defaultBitmaps.values())
        {
            if (dv.fetcher != null)
            {
                dv.fetcher.cancel(false);
                dv.fetcher = null;
            }
        }
    }

    private Future<?> loadDrawable(final Context context,
                                   final String assetName,
                                   final int densityToRequest,
                                   final int size,
                                   final Callback<DrawableValue> callback)
    {
        final Invocation request = client.getImage(assetName, densityToRequest).buildGet();
        // The returned Future belongs to the first submission. Retries resubmit this same callback
        // object, so the tries counter is shared across attempts.
        return request.submit(new InvocationCallback<byte[]>()
        {
            int tries = MAX_TRIES;
            @Override
            public void completed(byte[] bytes)
            {
                // Decoding and rendering run in this callback. Only delivery is posted to the main
                // looper, so callers receive results on the main thread in both outcomes.
                Bitmap b32 = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                final DrawableValue dv = renderCornerIndexOntoBitmap(context,
                                                                     b32,
                                                                     densityToRequest,
                                                                     extendedMetadataMap.get(assetName),
                                                                     size);
                new Handler(context.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.call(dv);
                    }
                });
            }

            @Override
            public void failed(Throwable throwable)
            {
                // With MAX_TRIES at 3, the first failure leaves 2 and retries, the second leaves 1
                // and retries, and the third leaves 0 and gives up. That allows at most three
                // attempts, and a non-retryable error gives up at once.
                if (--tries > 0 && JAXRSClientUtils.isRetryable(throwable))
                {
                    request.submit(this);
                }
                else
                {
                    new Handler(context.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // For keys loaded through LRUCardDrawableCache, this UNAVAILABLE value
                            // marks the key so it is not requested again.
                            callback.call(new DrawableValue(DrawableValue.CacheState.UNAVAILABLE, 0));
                        }
                    });
                }
            }
        });
    }
}
