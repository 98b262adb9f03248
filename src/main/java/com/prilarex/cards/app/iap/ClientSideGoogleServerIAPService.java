/*
 * Client-side in-app purchase service that cannot register purchases and only reports which SKU
 * ids are purchased. getPurchasedSkuIds serves a 10-second cache when it can, and otherwise starts
 * GoogleIAPService with a request intent and blocks on a future that a local broadcast receiver
 * completes. A separate receiver registered in the constructor clears the cache whenever a refresh
 * broadcast arrives, and dispose unregisters that receiver, so each instance should be disposed
 * once it is no longer used. A non-empty "debug_test_skus" preference replaces the service call
 * entirely.
 */
package com.prilarex.cards.app.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.SettableFuture;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.server.iap.AbstractServerIAPService;
import com.prilarex.cards.server.iap.IAPException;
import com.prilarex.cards.server.iap.ServerIAPService;
import com.prilarex.cards.server.iap.UnsupportedOperationIAPException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientSideGoogleServerIAPService extends AbstractServerIAPService {
    private static final Logger log = Logger.getLogger(ClientSideGoogleServerIAPService.class.getName());
    private static final long CACHE_LIFETIME_MS = 10 * 1000;
    private Set<String> cachedSkus = null;
    private long cacheTimestamp = 0;
    /**
     * Guards cachedSkus and cacheTimestamp, which the broadcast receiver on the main thread and
     * callers on worker threads both touch.
     */
    private final Object cachedSkusMutex = new Object();
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(CardsApplication.get());

    private BroadcastReceiver skuRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (cachedSkusMutex) {
                // Clearing the set forces the next getPurchasedSkuIds call to fetch again,
                // whatever the timestamp says.
                cachedSkus = null;
            }
        }
    };

    public ClientSideGoogleServerIAPService() {
        broadcastManager.registerReceiver(skuRefreshReceiver, new IntentFilter("com.prilarex.android.iap.google.skusRefreshed"));
    }
    @Override
    public String getNonceData(String buyerId) throws IAPException {
        // Purchases cannot be registered from this client; both registration methods always throw.
        throw new UnsupportedOperationIAPException("In-app purchases can only be registered with the public server");
    }

    @Override
    public void registerPurchase(String buyerId, String signedData, String signature) throws IAPException {
        throw new UnsupportedOperationIAPException("In-app purchases can only be registered with the public server");
    }

    @Override
    public Set<String> getPurchasedSkuIds(String buyerId) {
        long now = new Date().getTime();
        synchronized (cachedSkusMutex) {
            // Example: a fetch stamped at t=0 is served until t=10 s. The timestamp is taken
            // before the fetch blocks, so a slow fetch leaves less of the window.
            if (cachedSkus != null && now < cacheTimestamp + CACHE_LIFETIME_MS) {
                return cachedSkus;
            }
        }
        CardsApplication context = CardsApplication.get();

        // This check comes after the cache lookup, so cached hits may be served on the main
        // thread, but a fetch there would block it and is refused.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            throw new IllegalStateException("Cannot call this method on the main thread.");
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        final SettableFuture<List<String>> result = SettableFuture.create();
        Set<String> skuIdSet;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String debugTestSkuList = sharedPreferences.getString("debug_test_skus", "");
        // The debug list is split on commas with surrounding whitespace, so "a , b" gives {a, b};
        // this path never writes the cache.
        if (!Strings.isNullOrEmpty(debugTestSkuList)) {
            skuIdSet = Sets.newHashSet(debugTestSkuList.split("\\s*,\\s*"));
        } else {
            broadcastManager.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A false or missing flag completes the future with an empty list rather than
                    // failing it.
                    boolean responseCode = intent.getBooleanExtra("responseCode", false);
                    if (responseCode) {
                        ArrayList<String> skuIds = intent.getStringArrayListExtra("skuIds");
                        result.set(skuIds);
                    } else {
                        result.set(Collections.<String>emptyList());
                    }
                }
            }, new IntentFilter("com.prilarex.android.iap.google.getSkuIds.response"));
            Intent intent = new Intent(context, GoogleIAPService.class);
            intent.setAction("com.prilarex.android.iap.google.getSkuIds");
            intent.putExtra("publicKey", "YOUR_GOOGLE_PLAY_PUBLIC_KEY");
            log.info("Fetching SKUs");
            context.startService(intent);

            try {
                // get() blocks until the receiver sets the result; ImmutableSet.copyOf also drops
                // duplicate ids.
                skuIdSet = ImmutableSet.copyOf(result.get());
                synchronized (cachedSkusMutex) {
                    cachedSkus = skuIdSet;
                    cacheTimestamp = now;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and returns an empty set, leaving the
                // cache untouched.
                Thread.currentThread().interrupt();
                // TODO how do we handle this? return an empty set immediately or return the most recent list if one exists?
                skuIdSet = Collections.emptySet();
            } catch (ExecutionException ex) {
                log.log(Level.SEVERE, "Exception fetching SKUs", ex.getCause());
                // Failures are logged and reported as no purchases, and nothing is cached, so the
                // next call retries.
                skuIdSet = Collections.emptySet();
            }
        }
        return skuIdSet;
    }

    @Override
    public void dispose() {
        // Pairs with the registration in the constructor.
        broadcastManager.unregisterReceiver(skuRefreshReceiver);
    }

    @Override
    public String maybeGiftSku(String fromLicenseeId, String toLicenseeId, String skuId, ServerIAPService.GiftAction giftActionId, String giftToken) {
        // Gifting is not handled here; it always returns null.
        return null;
    }
}
