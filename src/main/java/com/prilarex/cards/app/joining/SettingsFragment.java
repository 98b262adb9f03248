/*
 * Shows and edits a hosted game's match type and match threshold, and holds a child game-settings
 * fragment, inside an activity that must implement SettingsFragmentController. onCreateView builds
 * the spinner and threshold field, which are editable only by the host of a game that is not being
 * resumed. onResume loads the current values from the server, and onHostedGameChanged applies
 * values pushed later. Both set shownMatchType before selecting, so the selection listener does
 * not send server values back, while user edits go to the server through the game context's
 * client.
 */
package com.prilarex.cards.app.joining;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.Service;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.R;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettingsFragment;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.rest.api.GameSettingDTO;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.websocket.api.HostedGameChangedMessage;
import com.prilarex.util.android.listadapters.StringAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SettingsFragment extends Fragment {
    /**
     * Tag under which the child game-settings fragment is added or replaced in the settings
     * container.
     */
    private static final String GAME_SETTINGS_FRAGMENT = "game_settings_fragment";
    private Spinner matchTypeSpinner;
    private EditText thresholdEditText;
    private TextView thresholdTextView;
    private StringAdapter<MatchType> matchTypeAdapter;
    private SettingsFragmentController controller;
    private GameTypeDTO gameType;
    /** The match type that the code last selected on the spinner, to show the server's value. */
    private MatchType shownMatchType;
    /**
     * Uses the label at the enum's ordinal in R.array.match_types, so the array must list labels
     * in enum order; getResources needs the fragment to be attached.
     */
    private final Function<MatchType, String> matchTypeToString = new Function<MatchType, String>() {
        @Override
        public String apply(MatchType input) {
            assert input != null;
            return getResources().getStringArray(R.array.match_types)[input.ordinal()];
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only checked with assertions enabled; otherwise a wrong activity fails at the cast below
        // with ClassCastException.
        assert activity instanceof SettingsFragmentController;
        controller = (SettingsFragmentController) activity;
        controller.onSettingsFragmentAttached(this);
    }


    @Override
    public void onDetach() {
        // The controller is told first, while the fragment is still attached.
        this.controller.onSettingsfragmentDetached(this);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.joiners_settings_fragment, container, false);
        matchTypeSpinner = (Spinner) layout.findViewById(R.id.wait_for_joiners_match_type_spinner);
        thresholdEditText = (EditText) layout.findViewById(R.id.wait_for_joiners_match_threshold_edittext);
        thresholdTextView = (TextView) layout.findViewById(R.id.wait_for_joiners_match_threshold_textview);

        // The adapter starts with every MatchType; refreshGameType later narrows it to the game
        // type's supported ones through a predicate.
        matchTypeAdapter = new StringAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                android.R.layout.simple_spinner_item,
                Arrays.asList(MatchType.values()), matchTypeToString);
        matchTypeSpinner.setAdapter(matchTypeAdapter);
        matchTypeSpinner.setEnabled(controller.getGameContext().isGameHost() && !controller.isResumingPausedGame());
        matchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                GameContext gameContext = controller.getGameContext();
                // Only a selection other than the one that setSelection made in
                // fetchMatchTypeAndThreshold or onHostedGameChanged is the user's, and is sent to
                // the server.
                MatchType selected = (MatchType) matchTypeSpinner.getSelectedItem();
                // Example: a fetch sets shownMatchType to SINGLE_HAND and selects it, so the
                // resulting callback sees equal values and sends nothing; the user then picking
                // FIXED_DEALS differs, is stored and is sent.
                if (selected != shownMatchType) {
                    shownMatchType = selected;
                    // Submitted without a callback, so the threshold field's visibility only
                    // changes when the server's value comes back through onHostedGameChanged or a
                    // later fetch.
                    gameContext.getClient().setMatchType(gameContext.getGameId(), selected).submit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        thresholdEditText = (EditText) layout.findViewById(R.id.wait_for_joiners_match_threshold_edittext);
        thresholdEditText.setEnabled(controller.getGameContext().isGameHost() && !controller.isResumingPausedGame());
        thresholdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                GameContext gameContext = controller.getGameContext();
                // Empty or non-numeric text, or a value beyond int range, is not sent.
                Integer value = Ints.tryParse(thresholdEditText.getText().toString());
                // Example: "12" sends 12; "" or "abc" parse to null and nothing is sent, but the
                // keyboard is still hidden.
                if (value != null) {
                    gameContext.getClient().setMatchThreshold(gameContext.getGameId(), value).submit();
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getApplication().getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Returning true marks the editor action as handled.
                return true;
            }
        });

        populateGameSettings();

        return layout;
    }

    private void populateGameSettings() {
        // The child is added only when the controller reports none, so a recreated view does not
        // get a second one under the same tag.
        if (controller.getGameSettingsFragment() == null) {
            final Fragment frag = createSettingsFragment();
            getChildFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
                    .add(R.id.wait_for_joiners_settings_layout, frag, GAME_SETTINGS_FRAGMENT).commit();
        }
    }

    private GameSettingsFragment createSettingsFragment() {
        final GameSettingsFragment frag = new GameSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_navigation", true);
        args.putBoolean("zero_height_when_empty", true);
        args.putBoolean("game_not_started", true);
        // Read-only under the same condition that disables the spinner and threshold field: a
        // non-host, or a paused game being resumed.
        args.putBoolean("read_only", controller.isResumingPausedGame() || !controller.getGameContext().isGameHost());
        args.putBoolean("insert_theme", true);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Works only when a settings fragment already exists; the old one is marked refreshing, and a
     * fresh one carrying the given settings replaces it under the same tag. With none present, the
     * settings are dropped.
     */
    void reloadSettingsFragment(List<GameSettingDTO> settings) {
        GameSettingsFragment oldFragment = controller.getGameSettingsFragment();
        if (oldFragment != null) {
            oldFragment.setRefreshing(true);
            GameSettingsFragment frag = createSettingsFragment();
            frag.setSettings(settings);
            frag.setRefreshing(true);
            getChildFragmentManager().beginTransaction().replace(R.id.wait_for_joiners_settings_layout, frag, GAME_SETTINGS_FRAGMENT).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fetch runs on each resume, so values changed while paused are picked up again.
        fetchMatchTypeAndThreshold();
        refreshGameType();
    }

    void setGameTypeDTO(GameTypeDTO gameType) {
        this.gameType = gameType;
        refreshGameType();
    }

    private void refreshGameType() {
        GameContext gameContext = controller.getGameContext();
        // A game type set before the view exists or while hidden is kept in the field and applied
        // on the next onResume.
        if (isVisible() && matchTypeAdapter != null && matchTypeSpinner != null && thresholdEditText != null && gameContext != null) {
            if (gameType != null) {
                matchTypeAdapter.setPredicate(new Predicate<MatchType>() {
                    @Override
                    public boolean apply(MatchType input) {
                        return gameType.getSupportedMatchTypes().contains(input);
                    }
                });
                // Example: a game type supporting only SINGLE_HAND leaves the spinner disabled
                // even for the host, since there is nothing to choose.
                matchTypeSpinner.setEnabled(gameType.getSupportedMatchTypes().size() > 1 && gameContext.isGameHost() && !controller.isResumingPausedGame());
                thresholdEditText.setEnabled(!controller.isResumingPausedGame() && gameContext.isGameHost());
            }
        }
    }

    private void fetchMatchTypeAndThreshold() {
        // Shows SINGLE_HAND until the server answers; shownMatchType is set first so this
        // selection is not sent to the server.
        shownMatchType = MatchType.SINGLE_HAND;
        matchTypeSpinner.setSelection(Iterables.indexOf(matchTypeAdapter, Predicates.equalTo(MatchType.SINGLE_HAND)));
        GameContext gameContext= controller.getGameContext();
        if (gameContext != null) {
            UUID gameId = gameContext.getGameId();
            if (gameId != null) {
                // Without a game context or game id, only the SINGLE_HAND default is shown.
                gameContext.getClient().getHostedGame(gameId).submit(new SimpleMainThreadCallback<HostedGameDTO>(getActivity()) {
                    @Override
                    protected void completedImpl(HostedGameDTO response) {
                        shownMatchType = response.getMatchType();
                        matchTypeSpinner.setSelection(Iterables.indexOf(matchTypeAdapter, Predicates.equalTo(response.getMatchType())));
                        // onMatchTypeChanged reads the spinner's selection, so it has to run after
                        // setSelection.
                        onMatchTypeChanged();
                        refreshMatchThreshold(response.getMatchThreshold());
                    }
                });
            }
        }
    }

    /**
     * Only updates the text; nothing is sent, as sending happens solely on the editor action.
     */
    private void refreshMatchThreshold(int matchThreshold) {
        thresholdEditText.setText(String.valueOf(matchThreshold));
    }

    private void onMatchTypeChanged() {
        MatchType matchType = getSelectedMatchType();
        // SINGLE_HAND hides both the threshold field and its label; FIXED_DEALS gets the
        // fixed-deals label and every other type the points-target label.
        boolean matchEnabled = matchType != MatchType.SINGLE_HAND;
        final int visible = matchEnabled ? View.VISIBLE : View.GONE;
        thresholdEditText.setVisibility(visible);
        thresholdTextView.setVisibility(visible);
        if (matchType == MatchType.FIXED_DEALS) {
            thresholdTextView.setText(R.string.match_threshold_fixed_deals);
        } else {
            thresholdTextView.setText(R.string.match_threshold_points_target);
        }
    }

    void onHostedGameChanged(HostedGameChangedMessage message) {
        // A message can arrive before onCreateView has built the views, in which case it is
        // ignored.
        if (matchTypeSpinner != null) {
            shownMatchType = message.getMatchType();
            matchTypeSpinner.setSelection(Iterables.indexOf(matchTypeAdapter, Predicates.equalTo(message.getMatchType())));
            onMatchTypeChanged();
            refreshMatchThreshold(message.getMatchThreshold());
        }
    }

    private MatchType getSelectedMatchType() {
        // Looks up the adapter's item at the spinner position, so it reflects the adapter's
        // current item order.
        return matchTypeAdapter.getItem(matchTypeSpinner.getSelectedItemPosition());
    }

    /**
     * Implemented by the host activity, which supplies the game context and tracks the attached
     * fragment and its child settings fragment.
     */
    interface SettingsFragmentController {
        GameContext getGameContext();

        CardsClient getCardsClient();

        void onSettingsFragmentAttached(SettingsFragment fragment);

        void onSettingsfragmentDetached(SettingsFragment settingsFragment);

        GameSettingsFragment getGameSettingsFragment();

        boolean isResumingPausedGame();
    }
}
