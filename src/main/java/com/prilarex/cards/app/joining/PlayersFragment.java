/*
 * Shows the lobby's player list and host controls for a game being set up, and passes game-level
 * actions to the hosting activity through PlayersFragmentController. onCreateView builds the
 * JoinersAdapter and picks which controls appear from whether this device hosts the game, whether
 * a paused game is resuming, whether the game is P2P, and whether the device is a tablet. The
 * adapter's bus registration follows this fragment's onResume and onPause. The activity pushes the
 * game type, table mode and game-client start into the fragment and reads player counts back.
 */
package com.prilarex.cards.app.joining;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.prilarex.cards.R;
import com.prilarex.cards.app.gameplay.HudUtils;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.terlici.dragndroplist.DragNDropListView;

public class PlayersFragment extends Fragment {

    private PlayersFragmentController controller;
    private JoinersAdapter adapter;
    private Button addAiPlayerButton;
    private GameTypeDTO gameType;
    private CompoundButton tableModeSwitch;
    /**
     * True while the switch is changed from code, so its listener does not echo the change back to
     * the controller.
     */
    private boolean updatingTableMode;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The assert only runs when assertions are enabled; otherwise a wrong activity fails at
        // the cast.
        assert activity instanceof PlayersFragmentController;
        controller = (PlayersFragmentController) activity;
        controller.onAttached(this);
    }

    @Override
    public void onDetach() {
        controller.onDetached(this);
        super.onDetach();
    }

    @Override
    public void onPause() {
        // adapter is created in onCreateView, so pause and resume assume the view has been built.
        adapter.onPause();
        super.onPause();
    }


    void setGameType(GameTypeDTO gameType) {
        this.gameType = gameType;
        refreshAiButton();
    }

    private void refreshAiButton() {
        // The button appears only when the game type sets this feature bit, this device hosts, and
        // the view exists; nothing here hides it again.
        if (gameType != null && (gameType.getSupportedFeatures() & 4) != 0) {
            if (controller.getGameContext().isGameHost() && addAiPlayerButton != null) {
                addAiPlayerButton.setVisibility(View.VISIBLE);
            }
        }
    }

    void onGameClientStarted() {
        // A game-client start that arrives before the view exists is ignored here.
        if (adapter != null)
            adapter.onGameClientStarted();
    }

    void onTableModeChanged(boolean tableMode) {
        // Brackets setChecked with the flag so the change listener ignores this update.
        updatingTableMode = true;
        tableModeSwitch.setChecked(tableMode);
        updatingTableMode = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.joiners_players_fragment, container, false);
        addAiPlayerButton = (Button) layout.findViewById(R.id.wait_for_joiners_add_ai_player);
        addAiPlayerButton.setCompoundDrawablesWithIntrinsicBounds(null, null, VectorDrawableCompat.create(getResources(), R.drawable.robot, getActivity().getTheme()), null);
        tableModeSwitch = (CompoundButton) layout.findViewById(R.id.joiners_table_mode_switch);
        // The table-mode switch appears only on tablets and never while resuming a paused game.
        tableModeSwitch.setVisibility((!controller.isResumingPausedGame() && HudUtils.isTablet(getActivity())) ? View.VISIBLE : View.GONE);
        GameContext gameContext = controller.getGameContext();
        // Only a host setting up a new game gets the button bar; P2P games hide just the invite
        // button.
        if (gameContext.isGameHost() && !controller.isResumingPausedGame()) {
            Button v = (Button) layout.findViewById(R.id.invite_players);
            if (gameContext.isP2P()) {
                v.setVisibility(View.GONE);
            } else {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.sendInvites();
                    }
                });
            }
        } else {
            layout.findViewById(R.id.joiners_button_bar).setVisibility(View.GONE);
        }
        DragNDropListView joinersListView = (DragNDropListView) layout.findViewById(R.id.joiners_list);
        boolean dragEnabled = true;
        if (!gameContext.isGameHost() || controller.isResumingPausedGame()) {
            // The assignment inside the call also hands false to the adapter, which then hides
            // each row's drag handle.
            joinersListView.setDraggingEnabled(dragEnabled = false);
        }
        CardsClient cardsClient = controller.getCardsClient();
        adapter = new JoinersAdapter(this, controller, gameContext, cardsClient, getActivity(), dragEnabled);
        joinersListView.setDragNDropAdapter(adapter);
        tableModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!updatingTableMode) {
                    controller.setTableMode(isChecked);
                }
            }
        });
        // Runs again here because setGameType may have been called before the button existed.
        refreshAiButton();
        return layout;
    }

    int getNumHumanPlayers() {
        Predicate<JoinerItem> isHuman = new Predicate<JoinerItem>() {
            @Override
            public boolean apply(JoinerItem input) {
                // Counts players whose lowest flag bit is clear.
                return (input.player.getFlags() & 1) == 0;
            }
        };

        // Filters through the adapter's live iterator, so the count reflects the last completed
        // refresh.
        return Iterables.size(Iterables.filter(adapter, isHuman));
    }

    int getTotalPlayers() {
        // Counts every row, whatever its flags.
        return adapter.getCount();
    }

    /**
     * Implemented by the attached activity; onAttach casts the activity to this type.
     */
    interface PlayersFragmentController {
        void setStartEnabled(boolean enabled);

        GameContext getGameContext();

        boolean isResumingPausedGame();

        void sendInvites();

        CardsClient getCardsClient();

        void onAttached(PlayersFragment playersFragment);

        void onDetached(PlayersFragment playersFragment);

        void setPlayersFragmentState(Fragment.SavedState state);

        boolean getTableMode();

        void setTableMode(boolean checked);
    }
}
