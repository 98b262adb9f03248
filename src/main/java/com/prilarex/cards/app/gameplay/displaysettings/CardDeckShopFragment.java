/*
 * Shows a full-width shop for card decks. A RecyclerView lists decks supplied by a RemoteDeckStore
 * through CardDeckShopAdapter, and a detail pane shows the selected deck's title, a web
 * description and one action button. Adapter data events drive the flow: inserted or changed items
 * trigger selection of the deck passed to newFragment, a new SKU price query to the billing
 * service, and updatePrice. updatePrice picks the button's label and click listener from the
 * selected deck's lock and install state. The CardsClient lives from onAttach to onDetach, while
 * the deck store and adapter observer live from onCreateView to onDestroyView.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.prilarex.android.iap.google.GoogleClientIAPService;
import com.prilarex.android.util.animation.Animators;
import com.prilarex.android.util.compat.URICompat;
import com.prilarex.android.util.context.Contexts;
import com.prilarex.android.util.iap.ClientIAPService;
import com.prilarex.cards.R;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.analytics.Action;
import com.prilarex.cards.app.analytics.Category;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.dlc.DLCSyncService;
import com.prilarex.cards.app.dlc.DeckInfo;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.iap.IAPActivity;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.app.util.WebViews;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.utils.Callback;
import com.prilarex.utils.Pair;
import com.prilarex.utils.analytics.Analytics;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class CardDeckShopFragment extends Fragment implements CardDeckShopAdapter.CardDeckShopAdapterController {
    private static final String ARG_DECK_NAME = "deckName";
    private RecyclerView recyclerView;
    private TextView detailTitleTextView;
    private WebView detailWebView;
    private CardDeckShopAdapter adapter;
    private RemoteDeckStore deckStore;
    private Button unlockButton;
    private GameController controller;
    private GoogleClientIAPService iapService;
    private CardsClient client;
    /**
     * Name of a deck still waiting to be selected once it shows up in the adapter; it is set back
     * to null after the first match, so later data changes don't override the user's choice.
     */
    private String deckToSelect;

    /**
     * Stores the deck name in the fragment arguments, where onCreate reads it into deckToSelect,
     * so the request survives the framework recreating the fragment from its arguments.
     */
    public static CardDeckShopFragment newFragment(String selectedDeckName) {
        CardDeckShopFragment frag = new CardDeckShopFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DECK_NAME, selectedDeckName);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Latest billing results keyed by SKU id. The map is replaced as a whole only when a query
     * succeeds, so a failed query keeps the previous prices.
     */
    private final Map<String, ClientIAPService.SKU> skus = new HashMap<>();

    /**
     * Keeps the detail pane in step with the list. Inserted items may hold the pending deck and
     * new SKUs, while changed items matter only when one of them is the current selection.
     */
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Runs before the loop so that a pending deck inserted in this range is already
            // selected when the loop compares items against the selection.
            maybeSelectItem();
            for (int pos = positionStart; pos < positionStart + itemCount; ++pos) {
                DeckInfo di = adapter.getItem(pos);
                // Compares by identity with the selected item. For example, inserting 3 items at
                // position 5 checks positions 5, 6 and 7 and refreshes the button for a match.
                if (di == adapter.getSelected()) {
                    updatePrice();
                }
            }
            // New items may carry new SKU ids, so prices are queried again for the whole list.
            refreshAvailableSkus();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            for (int pos = positionStart; pos < positionStart + itemCount; ++pos) {
                DeckInfo di = adapter.getItem(pos);
                if (di == adapter.getSelected()) {
                    updatePrice();
                }
            }
        }

        @Override
        public void onChanged() {
            // A full change gives no range, so SKUs, pending selection and button are all
            // refreshed.
            refreshAvailableSkus();
            maybeSelectItem();
            updatePrice();
        }
    };

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The host activity, once any context wrappers are unwrapped, must implement
        // GameController, or this cast throws ClassCastException.
        controller = (GameController) Contexts.unwrappedActivity(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        URI serverJavaUri = Prefs.getDefaultRemoteServerAppRootURI(prefs);
        // The preference value is a java.net.URI and is converted to android.net.Uri through its
        // string form to build the client, which is later used to resolve description and purchase
        // URLs.
        Uri serverUri = Uri.parse(serverJavaUri.toString());
        client = GameContext.createCardsClient(getActivity(), serverUri);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Google Play billing public key.
        iapService = new GoogleClientIAPService(getChildFragmentManager(), "YOUR_GOOGLE_PLAY_PUBLIC_KEY");
        Bundle args = getArguments();
        if (args != null) {
            deckToSelect = args.getString(ARG_DECK_NAME);
        }
    }

    /**
     * Collects the non-empty SKU ids of every adapter item and asks the billing service which of
     * them can be bought. ImmutableSet drops duplicate ids. The callback swaps in the results on
     * success and refreshes the button either way. This needs the adapter, so it only works
     * between onCreateView and onDestroyView.
     */
    public void refreshAvailableSkus() {
        ImmutableSet.Builder<String> skuIds = ImmutableSet.builder();
        for (int i = 0; i < adapter.getItemCount(); ++i) {
            DeckInfo info = adapter.getItem(i);
            if (!Strings.isNullOrEmpty(info.getSkuId())) {
                skuIds.add(info.getSkuId());
            }
        }
        iapService.getSKUAvailableForPurchase(new Callback<Pair<Boolean, Iterable<ClientIAPService.SKU>>>() {
            @Override
            public void call(Pair<Boolean, Iterable<ClientIAPService.SKU>> successAndResults) {
                // first is the success flag; on failure the old map stays, but updatePrice still
                // runs below.
                if (successAndResults.first) {
                    skus.clear();
                    for (ClientIAPService.SKU sku : successAndResults.second) {
                        skus.put(sku.getSkuId(), sku);
                    }
                }
                updatePrice();
            }
        }, skuIds.build());
    }

    @Override
    public void onDetach() {
        // The client is closed and set to null here, so any code that uses it must run before
        // detach.
        client.close();
        client = null;
        super.onDetach();
    }

    @Override
    public void onStop() {
        controller.setDrawerLockedOpen(false);
        // The parent is the container widened in onCreateView; setting it back to the settings
        // drawer width undoes that while the drawer is unlocked.
        ViewGroup parent = (ViewGroup) getView().getParent();
        ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.settings_drawer_width);
        parent.setLayoutParams(layoutParams);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        controller.setDrawerLockedOpen(true);
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops observer callbacks from reaching views being torn down. The
        // store is then released, and a new one is built in the next onCreateView.
        adapter.unregisterAdapterDataObserver(adapterObserver);
        deckStore.onDestroy();
        deckStore = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The container takes the full display width; on a 1080-pixel-wide screen it is set to
        // 1080 whatever the drawer width was.
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        layoutParams.width = displayWidth;
        container.setLayoutParams(layoutParams);

        View root = inflater.inflate(R.layout.card_deck_shop_fragment, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.card_deck_shop_recyclerview);
        EventBus eventBus = client.getEventBus();
        // The store and the adapter share the client's event bus, and the adapter reports
        // selections back to this fragment as its controller.
        deckStore = new RemoteDeckStore(controller.getContext(), client, controller, true, eventBus, null, true);
        adapter = new CardDeckShopAdapter(eventBus, deckStore, this);
        recyclerView.setAdapter(adapter);

        detailTitleTextView = (TextView) root.findViewById(R.id.card_deck_shop_detail_title);
        detailWebView = (WebView) root.findViewById(R.id.card_deck_shop_detail_webview);
        WebViews.configureWebView(detailWebView);
        detailWebView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.gameplay_settings_fragment_bg, getActivity().getTheme()));
        // A failed description load is replaced with a bundled local page instead of the WebView's
        // own error screen.
        detailWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                view.loadUrl("file:///android_asset/static/informationNotAvailable.html");
            }
        });
        unlockButton = (Button) root.findViewById(R.id.card_deck_shop_unlock_button);

        // Registered only after the detail views and unlock button are found, because observer
        // callbacks call updatePrice, which uses them.
        adapter.registerAdapterDataObserver(adapterObserver);
        return root;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        return Animators.slideInOutFragmentTransition(transit, enter, 500, 2);
    }

    @Override
    public void onItemSelected(final DeckInfo deck) {
        detailTitleTextView.setText(deck.getLabel());
        if (!Strings.isNullOrEmpty(deck.getDescriptionUri())) {
            URI resolvedUri = URICompat.resolve(client.getCardsServerURI(), deck.getDescriptionUri());
            detailWebView.loadUrl(resolvedUri.toString());
        } else {
            detailWebView.loadUrl("about:blank");
        }
        updatePrice();
    }

    private void maybeSelectItem() {
        // Repeats on every insert and full change until a match is found; if the deck never
        // appears, deckToSelect stays set.
        if (deckToSelect != null) {
            for (int i = 0; i < adapter.getItemCount(); ++i) {
                DeckInfo di = adapter.getItem(i);
                if (di != null && deckToSelect.equals(di.getName())) {
                    adapter.setSelected(di);
                    // Scrolls the matching row into view. Clearing deckToSelect makes the
                    // selection happen only once.
                    recyclerView.scrollToPosition(i);
                    deckToSelect = null;
                    break;
                }
            }
        }
    }

    /**
     * Opens the purchase dialog for the selected deck's SKU together with the server URI; does
     * nothing when nothing is selected.
     */
    private final View.OnClickListener purchaseItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DeckInfo deck = adapter.getSelected();
            if (deck != null) {
                IAPActivity.showDialog(getActivity(), deck.getSkuId(), Uri.parse(client.getCardsServerURI().toString()));
            }
        }
    };

    private final View.OnClickListener installItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DeckInfo deck = adapter.getSelected();
            if (deck != null) {
                CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.DECK_INSTALL_BUTTON, Action.CLICKED, 1)
                        .setLabel(deck.getName()));
                // The install request carries the server URI as intent data and the deck name as
                // "assetName"; the analytics event is sent first.
                getActivity().startService(new Intent(getActivity(), DLCSyncService.class)
                        .setData(Uri.parse(client.getCardsServerURI().toString()))
                        .setAction("com.prilarex.cards.app.dlc.installDeck")
                        .putExtra("assetName", deck.getName()));
            }
        }
    };

    private final View.OnClickListener removeItem = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DeckInfo deck = adapter.getSelected();
            if (deck != null) {
                CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.DECK_REMOVE_BUTTON, Action.CLICKED, 1)
                        .setLabel(deck.getName()));
                // The remove request carries only the action and deck name, with no server URI.
                getActivity().startService(new Intent(getActivity(), DLCSyncService.class)
                        .setAction("com.prilarex.cards.app.dlc.removeDeck")
                        .putExtra("assetName", deck.getName()));
            }
        }
    };

    /**
     * Rebuilds the single action button from the selected deck. It is hidden for built-in decks,
     * disabled while installing, and wired to purchase, remove or install depending on state. With
     * no selection nothing changes.
     */
    private void updatePrice() {
        DeckInfo selected = adapter.getSelected();
        if (selected != null) {
            unlockButton.setVisibility(selected.isBuiltin() ? View.GONE : View.VISIBLE);
            unlockButton.setEnabled(selected.isInstalled() != DeckInfo.InstallState.INSTALLING);
            // The lock state is checked before the install state, so a locked deck always gets the
            // purchase listener.
            if (selected.isLocked()) {
                unlockButton.setOnClickListener(purchaseItem);
                if (selected.getSkuId() != null) {
                    ClientIAPService.SKU sku = skus.get(selected.getSkuId());
                    if (sku != null) {
                        // The price label is set only when billing returned a non-empty price. For
                        // a price of "1.99", unlock_deck_for_x is formatted with "1.99"; otherwise
                        // the previous text stays.
                        if (!Strings.isNullOrEmpty(sku.getPrice())) {
                            unlockButton.setText(getResources().getString(R.string.unlock_deck_for_x, sku.getPrice()));
                        }
                    }
                } else {
                    unlockButton.setText(R.string.unlock_deck);
                }
            } else if (selected.isInstalled() == DeckInfo.InstallState.INSTALLED) {
                unlockButton.setText(R.string.remove_deck);
                unlockButton.setOnClickListener(removeItem);
            } else if (selected.isInstalled() == DeckInfo.InstallState.NOT_INSTALLED) {
                unlockButton.setText(R.string.install_deck);
                unlockButton.setOnClickListener(installItem);
            }
        }
    }
}
