/*
 * Caches card face bitmaps at several resource densities. Loaded and in-flight entries live in an
 * LruCache whose budget is the screen's pixel count, and default-density bitmaps live in a
 * separate map outside that budget. During a frame, getBestDrawable returns the best bitmap
 * already held and records load or touch requests in pendingRequestsThisFrame.
 * issuePendingCacheRequests must then be called to sort those requests by hint and density and
 * start loads until the budget is spent. Each drawable's CacheLoader supplies its images, and deck
 * loaders are held weakly per deck name. A change to the showCornerIndexLabels preference purges
 * label-dependent entries and pushes the new setting to live deck loaders.
 */
package com.prilarex.cards.app.gameplay.carddrawables;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.gameplay.CacheListener;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.rest.api.DeckDTO;
import com.prilarex.utils.Callback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@TargetApi(18)
public class LRUCardDrawableCache implements SharedPreferences.OnSharedPreferenceChangeListener, CardDrawables.DrawableCache
{
    /**
     * Entries are sized by DrawableValue.size against maxCacheSize. An entry may be a placeholder
     * with the predicted size while its fetch runs, so the memory is reserved before the bitmap
     * arrives.
     */
    private final LruCache<DrawableKey, DrawableValue> lruCache;

    /**
     * Default-density bitmaps, keyed at DEFAULT_DENSITY. LRU eviction and onTrimMemory never touch
     * them, and only values whose flags pass hasRequiredFlags are kept.
     */
    private Map<DrawableKey, DrawableValue> defaultMap = Maps.newHashMap();
    /**
     * Orders requests by cacheHint descending, then resourceDensity descending, then drawable
     * name. For example, hints 5 and 3 put the 5 first, and equal hints with densities 480 and 320
     * put the 480 first.
     */
    private static final Comparator<CacheRequest> cacheComparator = new Comparator<CacheRequest>()
    {
        @Override
        public int compare(CacheRequest lhs, CacheRequest rhs)
        {
            return lhs.cacheHint != rhs.cacheHint ? rhs.cacheHint - lhs.cacheHint :
                    (lhs.key.resourceDensity != rhs.key.resourceDensity ?
                            rhs.key.resourceDensity - lhs.key.resourceDensity :
                            lhs.key.drawable.getName().compareTo(rhs.key.drawable.getName()));
        }
    };
    private final CardsClient cardsClient;
    /**
     * Shared mutable key, so lookups allocate nothing. It is cloned before being stored in any map
     * or request, because later calls overwrite its fields.
     */
    private final DrawableKey reusableKey = new DrawableKey();
    private final int deviceDensity;
    /**
     * Keys whose loader reported UNAVAILABLE. getBestDrawable skips requesting them until
     * removeDefaultDrawable clears them.
     */
    private final Set<DrawableKey> unavailableKeys = Sets.newHashSet();
    /**
     * Maps each request to the highest cacheHint seen for its key this frame. CacheRequest
     * equality uses only the key, so repeated calls for one key collapse into one entry.
     */
    private final HashMap<CacheRequest, Integer> pendingRequestsThisFrame = new HashMap<>();
    private final int maxCacheSize;
    private final SharedPreferences prefsManager;
    private CardDrawable cardBackDrawable;
    /**
     * Weak references let a deck loader be collected once nothing else holds it, and
     * getDeckCacheLoader rebuilds it on demand.
     */
    private Map<String, WeakReference<DeckCacheLoader>> deckCacheLoaderMap = new HashMap<>();

    static final Density DEFAULT_DENSITY = Density.DENSITY_XXHIGH;

    /**
     * A pending load or touch for one key. In issuePendingCacheRequests, a null cacheState means
     * no fetch has been started yet.
     */
    private static class CacheRequest
    {
        DrawableKey key;
        int cacheHint;
        CacheListener listener;
        DrawableValue.CacheState cacheState;

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheRequest that = (CacheRequest) o;

            return key.equals(that.key);

        }

        @Override
        public int hashCode()
        {
            return key.hashCode();
        }
    }

    public LRUCardDrawableCache(Context context, CardsClient cardsClient)
    {
        this.cardsClient = cardsClient;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        deviceDensity = displayMetrics.densityDpi;
        // The budget is the screen's pixel count, compared against the sum of entry sizes; for
        // example, 1080 x 1920 gives 2,073,600.
        maxCacheSize = displayMetrics.widthPixels * displayMetrics.heightPixels;
        lruCache = new LruCache<DrawableKey, DrawableValue>(maxCacheSize)
        {

            @Override
            protected int sizeOf(DrawableKey key, DrawableValue value)
            {
                return value.size;
            }

            @Override
            protected void entryRemoved(boolean evicted, DrawableKey key, DrawableValue oldValue, DrawableValue newValue)
            {
                // ignore replacements.
                if (oldValue != newValue && oldValue != null && oldValue.fetcher != null)
                {
                    // Cancels, without interrupting, the fetch of a value leaving the cache,
                    // including one replaced by a different object such as a placeholder
                    // overwritten by its loaded value. Clearing fetcher prevents a second cancel.
                    oldValue.fetcher.cancel(false);
                    oldValue.fetcher = null;
                }
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
        prefsManager = PreferenceManager.getDefaultSharedPreferences(context);
        // Listens for preference changes so a change to the label setting can purge cached
        // bitmaps; dispose unregisters it.
        prefsManager.registerOnSharedPreferenceChangeListener(this);
    }

    private static CacheRequest newRequest(DrawableKey key, int cacheHint, CacheListener cacheListener)
    {
        CacheRequest rq = new CacheRequest();
        rq.key = key;
        rq.cacheHint = cacheHint;
        rq.listener = cacheListener;
        rq.cacheState = null;
        return rq;
    }

    @Override
    public void putDefaultDrawable(CardDrawable key, Bitmap value, DrawableValue.CacheState cacheState,
                                   int flags)
    {
        // Default entries are always keyed at DEFAULT_DENSITY, whatever the bitmap's real density.
        DrawableKey k = new DrawableKey(key, DEFAULT_DENSITY.density, deviceDensity);

        DrawableValue drawableValue = new DrawableValue(value, 0, cacheState, flags);
        // A bitmap rendered for the other label setting is not stored and removes any earlier
        // entry, so a stale variant is never served from here.
        if (hasRequiredFlags(drawableValue))
        {
            defaultMap.put(k, drawableValue);
        }
        else
        {
            defaultMap.remove(k);
        }
    }

    // Flag bit 2 accepts the drawable regardless; otherwise bit 1 must match the corner index label setting.
    private boolean hasRequiredFlags(DrawableValue dv)
    {
        // For example, flags 1 passes only while labels are shown, flags 0 only while they are
        // hidden, and flags 2 or 3 always pass.
        return (dv.flags & 2) != 0 ||
               (dv.flags & 1) == ((isShowingCornerIndexLabels() ? 1 : 0));
    }

    @Override
    public void removeDefaultDrawable(CardDrawable key)
    {
        // Removes the default entry, then walks every density on the same key so this drawable's
        // LRU entries and unavailable marks all go and it can be loaded again.
        reusableKey.reuse(key, DEFAULT_DENSITY.density, deviceDensity);
        defaultMap.remove(reusableKey);
        for (Density density : Density.values())
        {
            reusableKey.resourceDensity = density.density;
            lruCache.remove(reusableKey);
            unavailableKeys.remove(reusableKey);
        }
    }

    @Override
    public void issuePendingCacheRequests(Context context)
    {
        // committedSize sums the sizes of requests kept this frame.
        int committedSize = 0;
        List<CacheRequest> sortedRequests = new ArrayList<>(pendingRequestsThisFrame.size());
        for (Map.Entry<CacheRequest, Integer> e : pendingRequestsThisFrame.entrySet())
        {
            CacheRequest rq = e.getKey();
            // Copies the highest hint held in the map onto the stored request before sorting.
            rq.cacheHint = e.getValue();
            sortedRequests.add(rq);
        }
        Collections.sort(sortedRequests, cacheComparator);
        for (CacheRequest rq : sortedRequests)
        {
            // This is a break, not a continue. With a budget of 100, 70 committed and a next
            // request of 40, that request and every later one are skipped this frame, even smaller
            // ones.
            if (rq.key.getCacheSize() + committedSize > maxCacheSize) break;
            if (rq.cacheState == DrawableValue.CacheState.AVAILABLE ||
                rq.cacheState == DrawableValue.CacheState.REQUESTED)
            {
                // Already loaded or loading, so get only refreshes the entry's LRU recency, and
                // its size counts toward the frame budget.
                lruCache.get(rq.key);
                committedSize += rq.key.getCacheSize();
            }
            else if (rq.cacheState == null)
            {
                // For a new request, mark it and reserve space with a placeholder of the predicted
                // size before starting the fetch.
                rq.cacheState = DrawableValue.CacheState.REQUESTED;
                DrawableValue value = lruCache.get(rq.key);
                if (value == null)
                {
                    final int predictedCacheSize = rq.key.getCacheSize();
                    DrawableValue drawableValue = new DrawableValue(predictedCacheSize);
                    committedSize += drawableValue.size;
                    lruCache.put(rq.key, drawableValue);
                    final DrawableKey dkey = rq.key;
                    final CacheListener listener = rq.listener;
                    // The Future is kept on the placeholder so eviction or removal can cancel the
                    // fetch.
                    drawableValue.fetcher = rq.key.drawable.getCacheLoader().loadDrawable(
                            context,
                            rq.key,
                            new Callback<DrawableValue>()
                            {
                                @Override
                                public void call(DrawableValue drawableValue)
                                {
                                    // UNAVAILABLE keys are remembered so they are not requested
                                    // again. A loaded value must have exactly the placeholder's
                                    // predicted size, or this throws.
                                    if (drawableValue.state == DrawableValue.CacheState.UNAVAILABLE)
                                        unavailableKeys.add(dkey);
                                    else
                                    {
                                        if (drawableValue.size != predictedCacheSize) throw new IllegalStateException();
                                        if (hasRequiredFlags(drawableValue))
                                        {
                                            // The loaded value replaces the placeholder, unless
                                            // its flags miss the current label setting, in which
                                            // case the entry is dropped.
                                            lruCache.put(dkey, drawableValue);
                                        }
                                        else
                                        {
                                            lruCache.remove(dkey);
                                        }

                                        // Listeners are notified only for densities above
                                        // DEFAULT_DENSITY.
                                        if (listener != null && dkey.resourceDensity > DEFAULT_DENSITY.density) listener.onDrawableLoaded();
                                    }
                                    // Clears fetcher on the delivered value, which is the callback
                                    // argument, not on the placeholder.
                                    drawableValue.fetcher = null;
                                }
                            });
                }
            }
        }
        // Requests do not carry over, so getBestDrawable must record them again next frame.
        pendingRequestsThisFrame.clear();
    }

    @Override
    public Bitmap getBestDrawable(CardDrawable key, float scaleFactor, final int cacheHint, final CacheListener listener)
    {
        // The target density is device dpi times scale times the drawable's form-factor scaling,
        // rounded; for example, 320 x 1.5 x 1.0 gives 480.
        DrawableKey requestedKey = reusableKey.reuse(key, Math.round(deviceDensity * scaleFactor * key.getFormFactorScaling()), deviceDensity);
        Density[] densities = Density.values();
        int density = densities[densities.length-1].density;
        boolean requested = false;
        for (int i=0;i<densities.length;++i)
        {
            // Considers only densities at or below the target, in Density.values() order.
            if (requestedKey.resourceDensity >= densities[i].density)
            {
                density = densities[i].density;

                requestedKey.resourceDensity = density;
                // Once the key holds the default density, lookup moves to defaultMap below.
                if (reusableKey.resourceDensity == DEFAULT_DENSITY.density) break;
                DrawableValue value = lruCache.get(requestedKey);
                // If the entry is missing or still loading, record at most one request per call
                // for keys not marked unavailable, and return the previous Density entry if it is
                // already loaded.
                if (value == null || value.state == DrawableValue.CacheState.REQUESTED)
                {
                    if (!this.unavailableKeys.contains(requestedKey) && !requested)
                    {
                        requested = true;

                        CacheRequest rq = newRequest(requestedKey.clone(), cacheHint, listener);
                        if (value != null)
                        {
                            rq.cacheState = value.state;
                        }
                        // put keeps the existing map key object and replaces only the hint. This
                        // restores the earlier hint when it was higher, so old 5 and new 3 leaves
                        // 5.
                        Integer oldHint = pendingRequestsThisFrame.put(rq, rq.cacheHint);
                        if (oldHint != null && oldHint > rq.cacheHint)
                        {
                            rq.cacheHint = oldHint;
                            pendingRequestsThisFrame.put(rq, oldHint);
                        }

                        // Find the preceding drawable.
                        if (i > 0)
                        {
                            reusableKey.resourceDensity = densities[i-1].density;
                            DrawableValue dv = lruCache.get(reusableKey);
                            if (dv != null && dv.state == DrawableValue.CacheState.AVAILABLE)
                            {
                                return dv.getBitmap();
                            }
                        }
                    }
                }
                else if (value.state == DrawableValue.CacheState.AVAILABLE)
                {
                    // A loaded bitmap is returned at once. It is still recorded so
                    // issuePendingCacheRequests refreshes its recency and counts it against the
                    // budget.
                    CacheRequest rq = newRequest(requestedKey.clone(), cacheHint, listener);
                    Integer oldHint = pendingRequestsThisFrame.put(rq, rq.cacheHint);
                    if (oldHint != null && oldHint > rq.cacheHint)
                    {
                        rq.cacheHint = oldHint;
                        pendingRequestsThisFrame.put(rq, oldHint);
                    }
                    rq.cacheState = value.state;
                    return value.getBitmap();
                }
            }
        }
        // Fall back to the default-density drawable.
        reusableKey.resourceDensity = DEFAULT_DENSITY.density;
        // Uses the default-density entry if present. Otherwise a DeckCacheLoader supplies one, and
        // its callback notifies the listener when loading completes.
        DrawableValue dv = defaultMap.get(reusableKey);
        if (dv == null)
        {
            CacheLoader cacheLoader = reusableKey.drawable.getCacheLoader();
            if (cacheLoader instanceof DeckCacheLoader)
            {
                final DrawableKey dk = reusableKey.clone();
                dv = ((DeckCacheLoader)cacheLoader).loadDefaultDrawable(
                        CardsApplication.get(),
                        dk.drawable,
                        new Callback<DrawableValue>()
                        {
                            @Override
                            public void call(DrawableValue value)
                            {
                                if (listener != null) listener.onDrawableLoaded();
                            }
                        });
            }
            else
            {
                // Only a DeckCacheLoader can supply a default bitmap on demand, so any other
                // loader with no defaultMap entry is an error.
                throw new IllegalStateException("Unable to get drawable for " + reusableKey);
            }
        }
        return dv.getBitmap();
    }

    @Override
    public CardDrawable getCardBackDrawable()
    {
        return cardBackDrawable;
    }

    @Override
    public void setCardBackDrawable(CardDrawable d)
    {
        cardBackDrawable = d;
    }

    /**
     * A trim at or above the hidden level empties the LRU, cancelling running fetches through
     * entryRemoved; defaultMap is untouched.
     */
    @Override
    public void onTrimMemory(int level)
    {
        // 20 is the "UI hidden" trim level; higher levels are more severe.
        if (level >= 20) lruCache.evictAll();
    }

    private boolean isShowingCornerIndexLabels()
    {
        // The label setting is treated as off when it has never been set.
        return prefsManager.getBoolean("showCornerIndexLabels", false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if ("showCornerIndexLabels".equals(key))
        {
            // Every LRU entry may have been rendered for the old setting, so all are evicted.
            // Card-back defaults are kept, and other defaults are removed with their fetches
            // cancelled.
            lruCache.evictAll();
            for (Iterator<Map.Entry<DrawableKey, DrawableValue>> entries = defaultMap.entrySet().iterator();
                 entries.hasNext();)
            {
                Map.Entry<DrawableKey, DrawableValue> entry = entries.next();
                if (!(entry.getKey().drawable.getCacheLoader() instanceof CardBackCacheLoader))
                {
                    entries.remove();
                    if (entry.getValue().fetcher != null)
                    {
                        entry.getValue().fetcher.cancel(false);
                    }
                }
            }
            for (WeakReference<DeckCacheLoader> wr : deckCacheLoaderMap.values())
            {
                DeckCacheLoader dcl = wr.get();
                if (dcl != null)
                {
                    // Live deck loaders get the new value; collected ones are skipped.
                    dcl.setShowCornerIndexLabels(isShowingCornerIndexLabels());
                }
            }
        }
    }

    @Override
    public DeckCacheLoader getDeckCacheLoader(String deckName)
    {
        WeakReference<DeckCacheLoader> loader = deckCacheLoaderMap.get(deckName);
        DeckCacheLoader dcl = loader != null ? loader.get() : null;
        // Creates a loader when none exists for this name or the old one was collected. Built-in
        // deck names get a BuiltInCardFaceCacheLoader and others a RemoteCardFaceCacheLoader, both
        // with the current label setting.
        if (dcl == null)
        {
            if (DeckDTO.BUILTIN_DECKS.indexOf(deckName) != -1)
            {
                dcl = new BuiltInCardFaceCacheLoader(CardsApplication.get(),
                                                     CardsApplication.get().getPackageName(),
                                                     deckName,
                                                     isShowingCornerIndexLabels());
            }
            else
            {
                dcl = new RemoteCardFaceCacheLoader(this.cardsClient, deckName, isShowingCornerIndexLabels());
            }
            deckCacheLoaderMap.put(deckName, new WeakReference<>(dcl));
        }
        return dcl;
    }

    @Override
    public void dispose()
    {
        // Cancels every outstanding fetch in both maps, disposes live deck loaders and stops
        // listening for preferences; cached entries themselves stay in place.
        for (DrawableValue dv : defaultMap.values())
        {
            if (dv.fetcher != null)
            {
                dv.fetcher.cancel(false);
                dv.fetcher = null;
            }
        }
        for (DrawableValue dv: lruCache.snapshot().values())
        {
            if (dv.fetcher != null)
            {
                dv.fetcher.cancel(false);
                dv.fetcher = null;
            }
        }
        for (WeakReference<DeckCacheLoader> ref : deckCacheLoaderMap.values())
        {
            DeckCacheLoader dcl = ref.get();
            if (dcl != null)
            {
                dcl.dispose();
            }
        }
        this.prefsManager.unregisterOnSharedPreferenceChangeListener(this);
    }
}
