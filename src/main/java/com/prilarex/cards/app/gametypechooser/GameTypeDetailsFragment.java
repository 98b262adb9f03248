/*
 * Shows one game type's title, player range and rules page, and offers buttons to start an
 * internet or peer-to-peer game, unlock the type, or delete it. All per-type data lives in the
 * arguments Bundle: newInstance fills it, updateState and updateDescriptionUri rewrite parts of it
 * in place, and the click handlers re-read it on each click. The host activity must implement
 * GameTypeDetailsFragmentController; onAttach casts to it and registers the fragment, and onDetach
 * unregisters it. refreshButtons works out each button's enabled state and visibility from the
 * buttonsEnabled flag, the stored server list and the lock flag, and the flag is kept across
 * recreation through saved state.
 */
package com.prilarex.cards.app.gametypechooser;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.prilarex.cards.R;
import com.prilarex.cards.app.gameplay.HudUtils;
import com.prilarex.util.android.continuations.Continuation;
import com.prilarex.util.android.continuations.Continuations;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class GameTypeDetailsFragment extends Fragment {
    /**
     * Bundle keys for the arguments; every getter below reads the same Bundle that newInstance
     * fills.
     */
    private static final String ARG_GAME_TYPE_NAME = "gameTypeName";
    private static final String ARG_GAME_TYPE_TITLE = "gameTypeTitle";
    private static final String ARG_DESCRIPTION_URI = "descriptionUri";
    private static final String ARG_LOCKED = "locked";
    private static final String ARG_MIN_PLAYERS = "minPlayers";
    private static final String ARG_MAX_PLAYERS = "maxPlayers";
    private static final String ARG_SERVER_URIS = "serverUris";
    private static final String ARG_SKU_ID = "skuId";
    private static final String ARG_AUTH_PROVIDERS = "authProviders";
    private static final String ARG_TEMPLATE_OWNER_ID = "templateOwnerId";

    private TextView gameTypeTextView;
    private TextView playersTextView;
    private WebView rulesWebView;
    private View internetButton;
    private View p2pButton;
    private View deleteButton;
    private View unlockButton;
    private GameTypeDetailsFragmentController controller;
    private static final String STATE_BUTTONS_ENABLED = "buttonsEnabled";
    /**
     * Gates every button together with server availability; it starts true and is restored from
     * saved state in onCreateView.
     */
    private boolean buttonsEnabled = true;

    public GameTypeDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Callbacks the host activity must provide: the two create calls receive a continuation built
     * from EnableButtons, and the attach and detach hooks bracket the controller's lifetime.
     */
    interface GameTypeDetailsFragmentController {
        void createAndJoinInternetGame(Uri serverUri, String gameType, UUID templateOwnerId,
                                       int maxPlayers, List<String> authenticationProvider,
                                       Continuation continuation);
        void createAndJoinP2PGame(Uri serverUri, String gameType, UUID templateOwnerId,
                                  int maxPlayers, List<String> authenticationProvider,
                                  Continuation continuation);
        void showUnlockDialog(String gameDisplayName, String skuId, Uri serverUri);
        void onFragmentAttached(GameTypeDetailsFragment fragment);
        void onFragmentDetached(GameTypeDetailsFragment fragment);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment GameTypeDetailsFragment.
     */
    static GameTypeDetailsFragment newInstance(String gameTypeName,
                                               String displayName,
                                               int minPlayers,
                                               int maxPlayers,
                                               boolean locked,
                                               Iterable<Uri> gameServerUris,
                                               String skuId,
                                               List<String> authenticationProvider,
                                               UUID templateOwnerId,
                                               Uri descriptionUri) {
        // Values travel as fragment arguments rather than constructor fields, so the fragment can
        // be rebuilt through the required empty constructor.
        GameTypeDetailsFragment fragment = new GameTypeDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GAME_TYPE_NAME, gameTypeName);
        args.putString(ARG_GAME_TYPE_TITLE, displayName);
        args.putInt(ARG_MIN_PLAYERS, minPlayers);
        args.putInt(ARG_MAX_PLAYERS, maxPlayers);
        args.putBoolean(ARG_LOCKED, locked);
        // A Bundle cannot hold an Iterable, so the server URIs are stored as a Parcelable array;
        // the readers later filter it back to Uri.
        args.putParcelableArray(ARG_SERVER_URIS, Iterables.toArray(gameServerUris, Parcelable.class));
        args.putString(ARG_SKU_ID, skuId);
        args.putStringArray(ARG_AUTH_PROVIDERS, Iterables.toArray(authenticationProvider, String.class));
        args.putSerializable(ARG_TEMPLATE_OWNER_ID, templateOwnerId);
        args.putParcelable(ARG_DESCRIPTION_URI, descriptionUri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The view must already exist before this is called, because refreshButtons dereferences the
     * button fields that onCreateView assigns.
     */
    void updateState(Iterable<Uri> gameServerUris, boolean locked) {
        getArguments().putParcelableArray(ARG_SERVER_URIS, Iterables.toArray(gameServerUris, Parcelable.class));
        getArguments().putBoolean(ARG_LOCKED, locked);
        refreshButtons();
    }

    String getGameType() {
        return getArguments().getString(ARG_GAME_TYPE_NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only present on recreation; the default of true keeps the buttons usable if the key is
        // absent.
        if (savedInstanceState != null) {
            buttonsEnabled = savedInstanceState.getBoolean(STATE_BUTTONS_ENABLED, true);
        }

        View rootView = inflater.inflate(R.layout.game_type_details_fragment,
                container, false);
        gameTypeTextView = (TextView)rootView.findViewById(R.id.game_type_details_title_textview);
        playersTextView = (TextView)rootView.findViewById(R.id.game_type_details_players_textview);
        rulesWebView = (WebView)rootView.findViewById(R.id.game_type_details_rules_webview);
        unlockButton = rootView.findViewById(R.id.game_type_details_locked_item_button);
        internetButton = rootView.findViewById(R.id.game_type_details_internet_button);
        p2pButton = rootView.findViewById(R.id.game_type_details_p2p_button);
        deleteButton = rootView.findViewById(R.id.game_type_details_delete_button);

        // The text zoom is a percentage, so a form-factor scaling of 1.5 gives 150.
        rulesWebView.getSettings().setTextZoom((int) (100 * HudUtils.getFormFactorScaling(getActivity())));
        rulesWebView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.transparent, getActivity().getTheme()));
        rulesWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Dropping the URI makes refreshWebView fall back to about:blank, and it stays
                // blank on later refreshes until updateDescriptionUri supplies a new URI.
                getArguments().remove(ARG_DESCRIPTION_URI);
                refreshWebView();
            }
        });

        if (getArguments() != null) {
            final Bundle args = getArguments();
            gameTypeTextView.setText(args.getString(ARG_GAME_TYPE_TITLE));
            playersTextView.setText(GameListAdapter.formatPlayerCount(getResources(), args.getInt(ARG_MIN_PLAYERS), args.getInt(ARG_MAX_PLAYERS)));
            unlockButton.setVisibility(args.getBoolean(ARG_LOCKED, false) ? View.VISIBLE : View.GONE);
        }

        // A game type counts as a template only when a template owner id was given, and only then
        // is the delete button shown.
        boolean isTemplate = getArguments().getSerializable(ARG_TEMPLATE_OWNER_ID) != null;
        deleteButton.setVisibility(isTemplate ? View.VISIBLE : View.GONE);

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = getArguments();
                // The filter both turns the stored Parcelable array back into Uri values and drops
                // any element that is not a Uri.
                Iterable<Uri> gameServerUris = Iterables.filter(Arrays.asList(args.getParcelableArray(
                        ARG_SERVER_URIS)), Uri.class);
                Uri remoteUri = GameTypeChooserActivity.remoteServer(gameServerUris);
                // With no remote server available the click does nothing.
                if (remoteUri != null) {
                    controller.showUnlockDialog(args.getString(ARG_GAME_TYPE_NAME),
                            args.getString(ARG_SKU_ID), remoteUri);
                }
            }
        });

        internetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = getArguments();
                Iterable<Uri> gameServerUris = Iterables.filter(Arrays.asList(args.getParcelableArray(
                        ARG_SERVER_URIS)), Uri.class);
                Uri remoteUri = GameTypeChooserActivity.remoteServer(gameServerUris);
                if (remoteUri != null) {
                    String gameType = args.getString(ARG_GAME_TYPE_NAME);
                    Serializable templateOwnerId = args.getSerializable(ARG_TEMPLATE_OWNER_ID);
                    // The owner id was stored as a UUID in newInstance and is null for
                    // non-template types; the auth providers are copied into an immutable list.
                    controller.createAndJoinInternetGame(remoteUri, gameType, (UUID) templateOwnerId,
                            args.getInt(ARG_MAX_PLAYERS), ImmutableList.copyOf(args.getStringArray(ARG_AUTH_PROVIDERS)), Continuations.justDo(new EnableButtons()));
                }
            }
        });

         p2pButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Bundle args = getArguments();
                 Iterable<Uri> gameServerUris = Iterables.filter(Arrays.asList(args.getParcelableArray(
                         ARG_SERVER_URIS)), Uri.class);
                 Uri localUri = GameTypeChooserActivity.localServer(gameServerUris);
                 if (localUri != null) {
                     String gameType = args.getString(ARG_GAME_TYPE_NAME);
                     Serializable templateOwnerId = args.getSerializable(ARG_TEMPLATE_OWNER_ID);
                     // Peer-to-peer games always pass the single provider "anonymous" rather than
                     // the stored provider list.
                     controller.createAndJoinP2PGame(localUri, gameType, (UUID) templateOwnerId,
                             args.getInt(ARG_MAX_PLAYERS), Collections.singletonList("anonymous"), Continuations.justDo(new EnableButtons()));
                 }
             }
         });

        // In landscape the bottom button bar is hidden, but its buttons still get listeners and
        // refreshes.
        if (inflater.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            rootView.findViewById(R.id.game_type_detail_button_bar).setVisibility(View.GONE);
        }
        // This runs after every view field has been assigned, because both refresh methods
        // dereference those fields.
        refreshButtons();
        refreshWebView();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the flag so that onCreateView can restore it after recreation.
        if (outState != null) {
            outState.putBoolean(STATE_BUTTONS_ENABLED, buttonsEnabled);
        }
    }

    void updateDescriptionUri(Uri descriptionUri) {
        getArguments().putParcelable(ARG_DESCRIPTION_URI, descriptionUri);
        refreshWebView();
    }

    void setButtonsEnabled(boolean enabled) {
        buttonsEnabled = enabled;
        refreshButtons();
    }

    void refreshButtons() {
        // The local copy shadows the field, so every check below sees one consistent value.
        boolean buttonsEnabled = this.buttonsEnabled;

        Iterable<Uri> gameServerUris = Iterables.filter(Arrays.asList(getArguments().getParcelableArray(
                ARG_SERVER_URIS)), Uri.class);
        Uri remote = GameTypeChooserActivity.remoteServer(gameServerUris);
        Uri local = GameTypeChooserActivity.localServer(gameServerUris);

        // Example: a remote server but no local server, with the flag true, enables only the
        // internet button; delete and unlock follow the flag alone.
        internetButton.setEnabled(remote != null && buttonsEnabled);
        p2pButton.setEnabled(local != null && buttonsEnabled);
        deleteButton.setEnabled(buttonsEnabled);
        unlockButton.setEnabled(buttonsEnabled);

        boolean locked = getArguments().getBoolean(ARG_LOCKED);
        // A locked type hides both game buttons whatever their enabled state; the unlock button's
        // visibility is set only in onCreateView.
        internetButton.setVisibility(locked ? View.GONE : View.VISIBLE);
        p2pButton.setVisibility(locked ? View.GONE : View.VISIBLE);
    }

    void refreshWebView() {
        // A missing URI, whether never set or removed after a load error, shows about:blank.
        Uri descriptionUri = getArguments().getParcelable(ARG_DESCRIPTION_URI);
        if (descriptionUri != null) {
            rulesWebView.loadUrl(descriptionUri.toString());
        } else {
            rulesWebView.loadUrl("about:blank");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The assert only runs when assertions are enabled; otherwise a host that does not
        // implement the interface fails at the cast with ClassCastException.
        assert activity instanceof GameTypeDetailsFragmentController;
        controller = (GameTypeDetailsFragmentController) activity;
        controller.onFragmentAttached(this);
    }

    @Override
    public void onDetach() {
        // The controller is notified before the reference is cleared, and after detach the field
        // is null until the next attach.
        controller.onFragmentDetached(this);
        controller = null;
        super.onDetach();
    }
}
