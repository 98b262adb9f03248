/*
 * Shows one SKU for purchase and carries the purchase through to registration. On resume, if no
 * step has been taken, it fetches the SKU's promo details from the server and asks the store
 * whether the SKU is available. It then shows an IAPDialogFragment with the promo text and the
 * store price. When the dialog calls purchase, it gets a nonce from the server and runs the store
 * purchase. On success it starts GoogleIAPService to register the purchase, then finishes.
 * Requests still pending at pause are cancelled.
 */
package com.prilarex.cards.app.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prilarex.android.iap.google.GoogleClientIAPService;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.android.util.fragments.FragmentResultDelegate;
import com.prilarex.android.util.iap.ClientIAPService;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.R;
import com.prilarex.cards.app.ClientService;
import com.prilarex.cards.app.analytics.Action;
import com.prilarex.cards.app.analytics.Category;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.client.SkuClient;
import com.prilarex.cards.rest.api.SkuDTO;
import com.prilarex.util.android.connectivity.NetworkChecker;
import com.prilarex.utils.Callback;
import com.prilarex.utils.Pair;
import com.prilarex.utils.analytics.Analytics;
import com.prilarex.xml.bind.api.XmlBindException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.InvocationCallback;
import javax.xml.parsers.ParserConfigurationException;

public class IAPActivity extends Activity implements FragmentResultDelegate, IAPDialogFragment.IAPDialogFragmentController {
    /**
     * Same string values as GoogleIAPService.EXTRA_SERVER_URI and EXTRA_SKU_ID; purchase puts
     * these keys on the service intent, so the values must stay equal.
     */
    private static final String EXTRA_SERVER_URI = "serverUri";
    private static final String EXTRA_SKU_ID = "skuId";
    private static final String STATE_ACTION = "action";
    /**
     * Request codes given to fragments start here and grow by one per registration, so each
     * registered tag gets its own code.
     */
    private static final int CHILD_REQUEST_CODE_BASE = 100;
    /**
     * Marker stored once SKU details arrive; any non-null action makes doNextAction do nothing.
     */
    private static final String ACTION_WAIT_FOR_DIALOG = "launchDialog";

    private SkuClient client;
    private int nextRequestCode = CHILD_REQUEST_CODE_BASE;
    private final Map<Integer, String> fragmentResultMap = Maps.newHashMap();
    /**
     * Futures of server calls started by this activity, cancelled in onPause.
     */
    private final List<Future<?>> pendingResponses = Lists.newArrayList();
    private GoogleClientIAPService iapService;
    private String action;
    private final Toaster toaster = new Toaster();

    public IAPActivity() {
    }

    /**
     * The launch intent carries no action, so the new activity starts with action null and fetches
     * SKU details on its first resume.
     */
    public static void showDialog(Activity parentActivity, String skuId, Uri serverUri) {
        Intent intent = new Intent(parentActivity, IAPActivity.class);
        intent.putExtra(EXTRA_SERVER_URI, serverUri);
        intent.putExtra(EXTRA_SKU_ID, skuId);
        parentActivity.startActivity(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        action = getIntent().getAction();
        // A saved action overrides the intent's, so a recreated activity that already received SKU
        // details does not request them again.
        if (savedInstanceState != null) {
            action = savedInstanceState.getString(STATE_ACTION, action);
        }

        Uri serverUri = getIntent().getParcelableExtra(EXTRA_SERVER_URI);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String sessionId = prefs.getString("session_id", null);
        String sessionToken = prefs.getString("session_token", null);
        // The SKU client and store service are built only when both session values are non-empty;
        // otherwise the activity finishes before any request.
        if (!Strings.isNullOrEmpty(sessionId) && !Strings.isNullOrEmpty(sessionToken)) {
            try {
                client = ClientService.get().createCardsClient(this, serverUri).getSkuClient(sessionId, sessionToken);
            } catch (ParserConfigurationException | XmlBindException e) {
                Logger.getLogger(IAPActivity.class.getName()).log(Level.SEVERE, "Unable to create client", e);
                finish();
                return;
            }
            iapService = new GoogleClientIAPService(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        } else {
            toaster.toast(this, "DorvoLia must be activated before beginning in-app purchase");
            finish();
        }
    }

    /**
     * Forwards the result to the fragment registered for that request code; codes with no tag, or
     * whose fragment is gone, only reach the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String fragTag = fragmentResultMap.get(requestCode);
        if (fragTag != null) {
            Fragment frag = getFragmentManager().findFragmentByTag(fragTag);
            if (frag != null) {
                frag.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Example: the first call returns 100 and the next returns 101.
     */
    public int addActivityResultDelegate(String tag) {
        int rc = nextRequestCode;
        ++nextRequestCode;
        fragmentResultMap.put(rc, tag);
        return rc;
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_ACTION, action);
    }

    protected void onResume() {
        super.onResume();
        doNextAction();
    }

    protected void onPause() {
        for (Future<?> future : pendingResponses) {
            // cancel(false) does not interrupt a running call; because action stays null until
            // details arrive, a fetch cancelled here is started again on the next resume.
            future.cancel(false);
        }
        pendingResponses.clear();
        super.onPause();
    }


    private void doNextAction() {
        if (action == null) {
            NetworkChecker.NetworkState networkState = NetworkChecker.newInstance().checkNetwork();
            // Any capability value other than NO goes ahead with the request.
            if (NetworkChecker.Capability.NO != networkState.hasInternetCapability) {
                final String skuId = getIntent().getStringExtra(EXTRA_SKU_ID);
                InvocationCallback<SkuDTO> responseHandler = new SimpleMainThreadCallback<SkuDTO>(this) {
                    @Override
                    protected void completedImpl(SkuDTO skuDto) {
                        // Set before the store query, so a later resume does not repeat the detail
                        // fetch.
                        action = ACTION_WAIT_FOR_DIALOG;
                        IAPActivity.this.iapService.getSKUAvailableForPurchase(new Callback<Pair<Boolean, Iterable<ClientIAPService.SKU>>>() {
                            @Override
                            public void call(Pair<Boolean, Iterable<ClientIAPService.SKU>> result) {
                                // Only the one requested SKU id was queried, so the first element
                                // is that SKU; when the store reports failure, no dialog appears
                                // and the activity stays open.
                                if (result.first) {
                                    ClientIAPService.SKU sku = result.second.iterator().next();
                                    Uri serverUri = (Uri) getIntent().getParcelableExtra(EXTRA_SERVER_URI);
                                    IAPDialogFragment dlg = IAPDialogFragment.createDialog(serverUri, skuDto.getPromoTitle(), sku.getPrice(), skuDto.getPromoText());
                                    dlg.show(getFragmentManager(), null);
                                }
                            }
                        }, Collections.singletonList(skuId));
                    }
                };
                pendingResponses.add(client.getSkuDetails(skuId).submit(responseHandler));
            } else {
                // Without internet, the activity closes when the explanation dialog is dismissed.
                new AlertDialog.Builder(this).setTitle(R.string.iap_internet_dialog_title).setMessage(R.string.iap_internet_dialog_message_mods).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).show();
            }
        }
    }

    /**
     * Called by the dialog fragment through IAPDialogFragmentController. It first fetches a nonce
     * for the SKU from the server, passes it to buySKU and forwards it to GoogleIAPService with
     * the purchase.
     */
    public void purchase() {
        final String skuId = getIntent().getStringExtra(EXTRA_SKU_ID);
        CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.IAP_PURCHASE_OK, Action.CLICKED, 1).setLabel(skuId));
        SimpleMainThreadCallback<String> responseHandler = new SimpleMainThreadCallback<String>(this) {
            @Override
            protected void completedImpl(final String nonceData) {
                iapService.buySKU(getActivity(), skuId, nonceData, new Callback<Pair<Integer, ClientIAPService.PurchasedSKU>>() {
                    @Override
                    public void call(Pair<Integer, ClientIAPService.PurchasedSKU> result) {
                        // Only RESULT_OK starts registration; the activity finishes whatever the
                        // store returns.
                        if (result.first == Activity.RESULT_OK) {
                            CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.IAP_PURCHASE, Action.COMPLETED, 1).setLabel(skuId));
                            Intent intent = new Intent(IAPActivity.this, GoogleIAPService.class);
                            intent.setAction(GoogleIAPService.ACTION_REGISTER_PURCHASE);
                            intent.putExtra(GoogleIAPService.EXTRA_ORDER_ID, result.second.getOrderId());
                            intent.putExtra(GoogleIAPService.EXTRA_SIGNED_DATA, result.second.getSignedData());
                            intent.putExtra(GoogleIAPService.EXTRA_SIGNATURE, result.second.getSignature());
                            intent.putExtra(EXTRA_SKU_ID, result.second.getSKUId());
                            intent.putExtra(GoogleIAPService.EXTRA_NONCE, nonceData);
                            // The cast selects the Parcelable overload of putExtra, because
                            // getParcelableExtra is generic.
                            intent.putExtra(EXTRA_SERVER_URI, (Parcelable) getIntent().getParcelableExtra(EXTRA_SERVER_URI));
                            startService(intent);
                        }
                        finish();

                    }
                });
            }

            @Override
            protected void failedImpl(Throwable throwable) {
                super.failedImpl(throwable);
                toaster.toast(getActivity(), "Problem contacting DorvoLia server");
                finish();
            }
        };
        pendingResponses.add(client.getPurchaseNonceData(skuId).submit(responseHandler));
    }
}
