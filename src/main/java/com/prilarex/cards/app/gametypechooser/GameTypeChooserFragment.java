/*
 * Shows the list of game types and turns taps into calls on the host activity, which must
 * implement the controller interface. A type with a maximum of one player starts at once on a
 * local server, while other types open the detail view. The list adapter is created in the first
 * onStart and kept until onDestroy. The server scan starts only when the adapter exists and the
 * activity has reported that the server started, whichever of the two comes last.
 */
package com.prilarex.cards.app.gametypechooser;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prilarex.cards.R;
import com.prilarex.cards.app.lobby.AbstractLobbyActivity;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.util.android.continuations.Continuation;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class GameTypeChooserFragment extends Fragment {

    /**
     * Implemented by the host activity. onAttach registers the fragment through it only when the
     * activity implements this interface.
     */
    interface GameTypeChooserFragmentController {
        void startSinglePlayerGame(String gameType, UUID templateOwnerId, int maxPlayers, Uri serverUri);
        void createAndJoinInternetGame(Uri serverUri, String gameType, UUID templateOwnerId,
                                       int maxPlayers, List<String> authProviders, Continuation finallyDo);

        void createAndJoinP2PGame(Uri serverUri, String gameType, UUID templateOwnerId,
                                  int maxPlayers, List<String> authProviders, Continuation finallyDo);

        void onFragmentAttached(GameTypeChooserFragment gameTypeChooserFragment);

        void onFragmentDetached(GameTypeChooserFragment gameTypeChooserFragment);

        void showItemDetail(String gameType, String gameTypeTitle, int minPlayers, int maxPlayers, boolean locked, Iterable<Uri> serverUris, String skuId, List<String> authProviders, UUID templateOwnerId, Uri descriptionUri);

        void showUnlockDialog(String gameType, String skuId, Uri serverUri);

        void updateDetails(String gameType, Iterable<Uri> serverUris, boolean locked);

        void showMessageOfTheDay(CardsClient client);

        void updateDescriptionUri(Uri descriptionUri);
    }

    private GameTypeChooserFragmentController controller;
    private AbstractLobbyActivity activity;
    private GameListAdapter gameListAdapter;
    private ListView listView;
    /**
     * Set by onServerStart and cleared in onDestroy, so a recreated fragment waits for a fresh
     * report from the activity.
     */
    private boolean serverStarted;

    /**
     * Taps on rows that are not GameTypeInfo, and on game types with no known server URLs, are
     * ignored.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = gameListAdapter.getItem(position);
            if (item instanceof GameListAdapter.GameTypeInfo) {
                GameListAdapter.GameTypeInfo gameType = (GameListAdapter.GameTypeInfo) item;
                Set<Uri> serverUrls = gameType.getServerUrls();
                if (!serverUrls.isEmpty()) {
                    Uri serverUrl = null;
                    // A single-player type needs a local server. If no URL is local, the tap does
                    // nothing.
                    if (gameType.gameType.getMaxPlayers() == 1) {
                        for (Uri searchUri : serverUrls) {
                            if (GameContext.isLocalConnection(searchUri)) {
                                serverUrl = searchUri;
                                break;
                            }
                        }
                        if (serverUrl != null) {
                            controller.startSinglePlayerGame(gameType.gameType.getName(), gameType.gameType.getOwnerId(), gameType.gameType.getMaxPlayers(), serverUrl);
                        }
                    } else {
                        // 0x20000 is the feature flag marking a locked game type
                        boolean isLocked = (gameType.gameType.getSupportedFeatures() & 0x20000) != 0;
                        Uri remoteUri = GameTypeChooserActivity.remoteServer(gameType.getServerUrls());
                        String descriptionUri = gameType.gameType.getDescriptionUri();
                        // Auth providers come from the status of the remote server, or are an
                        // empty list when there is none. The description URI is parsed only when
                        // present.
                        controller.showItemDetail(gameType.gameType.getName(), gameType.gameType.getTitle(), gameType.gameType.getMinPlayers(), gameType.gameType.getMaxPlayers(), isLocked, gameType.getServerUrls(), gameType.gameType.getSkuId(), remoteUri != null ? gameType.getStatus(remoteUri).getAuthProviders() : Collections.<String>emptyList(), gameType.gameType.getOwnerId(), descriptionUri == null ? null : Uri.parse(descriptionUri));
                        gameListAdapter.setCurrentSelection((ListView) parent, view, position);
                        GameTypeChooserActivity.remoteServer(serverUrls);
                    }
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AbstractLobbyActivity or the cast fails. controller stays null when
        // the host does not implement the controller interface.
        this.activity = (AbstractLobbyActivity) activity;
        if (activity instanceof GameTypeChooserFragmentController) {
            controller = (GameTypeChooserFragmentController) activity;
            controller.onFragmentAttached(this);
        }
    }

    @Override
    public void onDetach() {
        if (activity instanceof GameTypeChooserFragmentController) {
            ((GameTypeChooserFragmentController) activity).onFragmentDetached(this);
            controller = null;
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.game_type_chooser_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.game_type_chooser_list);
        listView.setOnItemClickListener(onItemClickListener);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dropping the adapter makes the next onStart build a new one. Resetting the flag makes
        // the scan wait for a new onServerStart.
        if (gameListAdapter != null) {
            gameListAdapter.onDestroy();
            gameListAdapter = null;
        }
        serverStarted = false;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The adapter is built only once and then reused across stop and start. It relies on
        // listView, which onCreateView has already set.
        if (gameListAdapter == null) {
            gameListAdapter = new GameListAdapter(activity,
                    activity.getContinuations(), controller, listView);
            listView.setAdapter(gameListAdapter);
        }
        gameListAdapter.onStart();
        // Handles the case where the server started before the adapter existed.
        maybeStartServerScan();
    }

    void onServerStart() {
        serverStarted = true;
        maybeStartServerScan();
    }

    @Override
    public void onStop() {
        gameListAdapter.onStop();
        super.onStop();
    }

    /**
     * Runs the scan only once both conditions hold. For example, if onServerStart arrives before
     * onStart, the adapter is still null and only the flag is set; onStart then creates the
     * adapter and starts the scan.
     */
    private void maybeStartServerScan() {
        if (serverStarted) {
            if (gameListAdapter != null) {
                gameListAdapter.onServerStart();
            }
        }
    }

    void setButtonsEnabled(boolean enabled) {
        // Assumes the adapter exists, that is, that onStart has run and onDestroy has not.
        gameListAdapter.setButtonsEnabled(enabled);
    }
}
