/*
 * Adapts the in-app billing helper to the ClientIAPService callbacks. Each method first asks the
 * shared IabFragment for its set-up helper through whenSetUp. When it gets null it answers a
 * failure at once; otherwise it runs the blocking helper call in an AsyncTask whose onPostExecute
 * wraps the result in GoogleSKU or GooglePurchasedSKU and calls back. Buying differs: the helper
 * opens the store's screen and reports only when the fragment forwards the activity result to it.
 * The fragment, not this object, owns the helper, so every service built on one fragment manager
 * shares one helper and one pending purchase.
 */
package com.prilarex.android.iap.google;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.common.collect.Lists;
import com.prilarex.android.iap.google.util.IabException;
import com.prilarex.android.iap.google.util.IabHelper;
import com.prilarex.android.iap.google.util.IabResult;
import com.prilarex.android.iap.google.util.Purchase;
import com.prilarex.android.iap.google.util.SkuDetails;
import com.prilarex.android.util.fragments.FragmentResultDelegate;
import com.prilarex.android.util.iap.ClientIAPService;
import com.prilarex.utils.Callback;
import com.prilarex.utils.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link ClientIAPService} on Google Play billing. A fragment without a view, added to the given
 * fragment manager under {@link #FRAGMENT_TAG}, holds the {@link IabHelper}; calls made before its
 * setup has finished wait for it. An activity that buys must implement
 * {@link FragmentResultDelegate} and hand the result for the request code it gives out to the
 * fragment with that tag. Callbacks run on the main thread.
 */
public class GoogleClientIAPService implements ClientIAPService {
    public static final String FRAGMENT_TAG = "com.prilarex.android.iap.google.billing";
    private static final Logger log = Logger.getLogger(GoogleClientIAPService.class.getName());
    private final IabFragment fragment;

    public GoogleClientIAPService(Activity activity, String base64PublicKey) {
        this(activity.getFragmentManager(), base64PublicKey);
    }

    /**
     * Reuses a fragment already under the tag, so a recreated activity keeps the helper and any
     * purchase in flight; the key passed here is then ignored. commit() is asynchronous, so the
     * new fragment's onCreate, and with it the helper's setup, has not run when this returns, and
     * early calls queue in whenSetUp.
     */
    public GoogleClientIAPService(FragmentManager fragmentManager, String base64PublicKey) {
        // Whatever fragment is under this tag must be an IabFragment, or the cast throws
        // ClassCastException.
        IabFragment existing = (IabFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (existing == null) {
            existing = IabFragment.newInstance(base64PublicKey);
            fragmentManager.beginTransaction().add(existing, FRAGMENT_TAG).commit();
        }
        fragment = existing;
    }

    @Override
    public String getName() {
        return "Google Play";
    }

    /**
     * Succeeds only when the store offers at least one of the SKUs, so a caller asking for one SKU
     * can take the first.
     */
    @Override
    public void getSKUAvailableForPurchase(final Callback<Pair<Boolean, Iterable<SKU>>> callback, Iterable<String> skuIds) {
        // Copied now, on the caller's thread, because the IDs are used only later, after setup and
        // on a background thread.
        final List<String> ids = Lists.newArrayList(skuIds);
        fragment.whenSetUp(new Callback<IabHelper>() {
            @Override
            public void call(final IabHelper helper) {
                if (helper == null) {
                    callback.call(Pair.<Boolean, Iterable<SKU>>of(false, null));
                    return;
                }
                // querySkuDetails blocks on the billing service, so it runs in doInBackground and
                // the callback runs from onPostExecute on the main thread.
                new AsyncTask<Void, Void, List<SKU>>() {
                    @Override
                    protected List<SKU> doInBackground(Void... params) {
                        try {
                            List<SKU> skus = new ArrayList<>();
                            for (SkuDetails details : helper.querySkuDetails(ids)) {
                                skus.add(new GoogleSKU(details));
                            }
                            return skus;
                        } catch (IabException e) {
                            log.log(Level.WARNING, "Unable to query SKU details", e);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(List<SKU> skus) {
                        // An empty answer counts as a failure, like a failed query: asking for
                        // ["a", "b"] when neither is on sale gives (false, null), while one of
                        // them on sale gives (true, [that one]).
                        boolean success = skus != null && !skus.isEmpty();
                        callback.call(Pair.<Boolean, Iterable<SKU>>of(success, success ? skus : null));
                    }
                }.execute();
            }
        });
    }

    /**
     * The callback gets RESULT_OK with the purchase, or RESULT_CANCELED with null when the purchase
     * was cancelled or failed.
     */
    @Override
    public void buySKU(final Activity activity, final String sku, final String payload, final Callback<Pair<Integer, PurchasedSKU>> callback) {
        fragment.whenSetUp(new Callback<IabHelper>() {
            @Override
            public void call(IabHelper helper) {
                if (helper == null) {
                    callback.call(Pair.<Integer, PurchasedSKU>of(Activity.RESULT_CANCELED, null));
                    return;
                }
                // The delegate hands out a request code and routes the matching result to the
                // fragment under FRAGMENT_TAG, whose onActivityResult passes it to
                // handleActivityResult, which calls the listener below. If the activity does not
                // implement FragmentResultDelegate, this cast throws ClassCastException.
                int requestCode = ((FragmentResultDelegate) activity).addActivityResultDelegate(FRAGMENT_TAG);
                helper.launchPurchaseFlow(activity, sku, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        // Runs either at once from launchPurchaseFlow, when the store starts no
                        // purchase, or later from the forwarded result; a purchase whose signature
                        // fails verification also lands here as a failure.
                        if (result.isSuccess()) {
                            callback.call(Pair.<Integer, PurchasedSKU>of(Activity.RESULT_OK, new GooglePurchasedSKU(purchase)));
                        } else {
                            // The placeholders are filled from the array by java.util.logging's
                            // formatter.
                            log.log(Level.INFO, "Purchase of {0} not completed: {1}", new Object[]{sku, result});
                            callback.call(Pair.<Integer, PurchasedSKU>of(Activity.RESULT_CANCELED, null));
                        }
                    }
                }, payload);
            }
        });
    }

    @Override
    public void getPurchasedSKUs(final Callback<Pair<Boolean, Iterable<PurchasedSKU>>> callback) {
        fragment.whenSetUp(new Callback<IabHelper>() {
            @Override
            public void call(final IabHelper helper) {
                if (helper == null) {
                    callback.call(Pair.<Boolean, Iterable<PurchasedSKU>>of(false, null));
                    return;
                }
                new AsyncTask<Void, Void, List<PurchasedSKU>>() {
                    @Override
                    protected List<PurchasedSKU> doInBackground(Void... params) {
                        try {
                            List<PurchasedSKU> skus = new ArrayList<>();
                            for (Purchase purchase : helper.queryInventory().getAllPurchases()) {
                                skus.add(new GooglePurchasedSKU(purchase));
                            }
                            return skus;
                        } catch (IabException e) {
                            log.log(Level.WARNING, "Unable to query purchases", e);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(List<PurchasedSKU> skus) {
                        // Unlike the SKU query, owning nothing is a success, (true, []); only a
                        // failed query gives (false, null).
                        callback.call(Pair.<Boolean, Iterable<PurchasedSKU>>of(skus != null, skus));
                    }
                }.execute();
            }
        });
    }

    @Override
    public void consumeSKU(final PurchasedSKU sku, final Callback<Boolean> callback) {
        fragment.whenSetUp(new Callback<IabHelper>() {
            @Override
            public void call(final IabHelper helper) {
                if (helper == null) {
                    callback.call(false);
                    return;
                }
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // Consumes by the token the store issued with the purchase, not by SKU
                            // ID.
                            helper.consume(sku.getPurchaseToken());
                            return true;
                        } catch (IabException e) {
                            log.log(Level.WARNING, "Unable to consume " + sku.getSKUId(), e);
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean consumed) {
                        callback.call(consumed);
                    }
                }.execute();
            }
        });
    }

    /**
     * Holds the helper for the fragment manager's host and takes the purchase flow's results.
     */
    public static class IabFragment extends Fragment {
        /**
         * The key travels in the arguments, which the framework keeps when it recreates the
         * fragment.
         */
        private static final String ARG_PUBLIC_KEY = "publicKey";
        /**
         * Actions that called whenSetUp before setup reported, in call order; drained once by the
         * setup listener.
         */
        private final List<Callback<IabHelper>> waiting = new ArrayList<>();
        private IabHelper helper;
        /**
         * Null until setup reports, which is how whenSetUp decides to queue; it stays set after
         * onDestroy.
         */
        private IabResult setupResult;

        static IabFragment newInstance(String base64PublicKey) {
            IabFragment fragment = new IabFragment();
            Bundle args = new Bundle();
            args.putString(ARG_PUBLIC_KEY, base64PublicKey);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            helper = new IabHelper(getActivity(), getArguments().getString(ARG_PUBLIC_KEY));
            // startSetup calls this listener before it returns, so setupResult is set by the end
            // of onCreate and only calls made between the commit and onCreate are ever queued.
            helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    setupResult = result;
                    if (result.isFailure()) {
                        log.log(Level.WARNING, "In-app billing setup failed: {0}", result);
                    }
                    // Each queued action gets the helper on success or null on failure, in queue
                    // order; the list is cleared afterwards so none runs twice.
                    for (Callback<IabHelper> action : waiting) {
                        action.call(setUpHelper());
                    }
                    waiting.clear();
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // After onDestroy every result goes to the superclass, as do results the helper does
            // not claim.
            if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onDestroy() {
            // The helper stays connected until a flow in progress ends; dropping the reference
            // makes later whenSetUp calls get null even after a successful setup.
            helper.disposeWhenFinished();
            helper = null;
            waiting.clear();
            super.onDestroy();
        }

        /**
         * Calls the action with the helper once set up, or with null when the setup failed or the
         * fragment is gone.
         */
        void whenSetUp(Callback<IabHelper> action) {
            if (setupResult == null) {
                waiting.add(action);
            } else {
                action.call(setUpHelper());
            }
        }

        /**
         * Called only once setupResult is set. A failed setup gives null though the helper exists;
         * a successful one gives null too once onDestroy has cleared the helper.
         */
        private IabHelper setUpHelper() {
            return setupResult.isSuccess() ? helper : null;
        }
    }

    private static class GoogleSKU implements SKU {
        private final SkuDetails details;

        GoogleSKU(SkuDetails details) {
            this.details = details;
        }

        @Override
        public String getTitle() {
            return details.getTitle();
        }

        @Override
        public String getSkuId() {
            return details.getSku();
        }

        @Override
        public String getPrice() {
            return details.getPrice();
        }
    }

    private static class GooglePurchasedSKU implements PurchasedSKU {
        private final Purchase purchase;

        GooglePurchasedSKU(Purchase purchase) {
            this.purchase = purchase;
        }

        @Override
        public String getOrderId() {
            return purchase.getOrderId();
        }

        @Override
        public String getSKUId() {
            return purchase.getSku();
        }

        @Override
        public Date getOrderTimestamp() {
            // Date takes the purchase time as milliseconds since the epoch; a purchase without one
            // gives the epoch itself, since Purchase stores 0.
            return new Date(purchase.getPurchaseTime());
        }

        @Override
        public String getPurchaseToken() {
            return purchase.getToken();
        }

        @Override
        public String getSignature() {
            return purchase.getSignature();
        }

        @Override
        public String getSignedData() {
            // The exact JSON string IabHelper verified the signature over, unparsed.
            return purchase.getOriginalJson();
        }

        @Override
        public String getExtraData() {
            // The developer payload from the purchase data, or an empty string when it has none.
            return purchase.getDeveloperPayload();
        }
    }
}
