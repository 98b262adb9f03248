package com.prilarex.cards.app.joining;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.base.Optional;
import com.prilarex.android.util.animation.Animators;
import com.prilarex.cards.R;
import com.prilarex.cards.app.lobby.GameContext;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.rest.api.GameTypeDTO;

import java.util.logging.Logger;

public class WaitForJoinersFragment extends Fragment {
    private static final Logger log = Logger.getLogger(WaitForJoinersFragment.class.getName());
    public static final String FRAGMENT_TAG_PLAYERS = "playersFragment";
    public static final String FRAGMENT_TAG_SETTINGS = "settingsFragment";
    private Optional<ViewPager> viewPager;
    private WaitForJoinersFragmentListener listener;
    private Optional<JoinersPagerAdapter> pagerAdapter = Optional.absent();

    public interface WaitForJoinersFragmentListener {
        void onStartClicked();

        String getPlayerName();

        GameContext getGameContext();

        /**
         * Getter providing a client for talking to the server.
         *
         * @return the card client API.
         */
        CardsClient getCardsClient();

        SavedState getSettingsFragmentState();

        SavedState getPlayersFragmentState();

        void trackGameStart();

        void onKicked();

        void onAttached(WaitForJoinersFragment fragment);

        void onDetached(WaitForJoinersFragment fragment);

        boolean isResumingPausedGame();

        String getGameType();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement WaitForJoinersFragmentListener; the cast below fails
        // otherwise, as the assert is not enforced in release builds.
        assert (activity instanceof WaitForJoinersFragmentListener);

        listener = (WaitForJoinersFragmentListener) activity;
        listener.onAttached(this);
    }

    @Override
    public void onDetach() {
        // The listener is told before super.onDetach so it can still use this fragment while it is
        // attached.
        listener.onDetached(this);
        super.onDetach();
    }

    /**
     * Creates the UI for starting a card game. The UI will be various depending upon whether the player is the
     * host or a joiner to the game.
     * <p>
     * The UI must contain a start button with the ID {@code R.id.start_game}.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentManager cfm = getChildFragmentManager();

        View view = inflater.inflate(R.layout.wait_for_joiners_fragment, container, false);
        FragmentTransaction tx = cfm.beginTransaction();
        if (view.findViewById(R.id.joiners_players_fragment_container) != null) {
            Fragment playersFragment = cfm.findFragmentByTag(FRAGMENT_TAG_PLAYERS);

            SavedState playersFragmentState = listener.getPlayersFragmentState();

            // A tagged child left over from an earlier view is removed and replaced by a fresh
            // instance in the same transaction, so the container never holds two copies; the
            // listener's saved state carries the old fragment's contents across.
            if (playersFragment != null) {
                // If we already have one of these, remove the fragment before reinitialising
                tx.remove(playersFragment);
            }
            playersFragment = new PlayersFragment();
            if (playersFragmentState != null) {
                playersFragment.setInitialSavedState(playersFragmentState);
            }
            tx.add(R.id.joiners_players_fragment_container, playersFragment, FRAGMENT_TAG_PLAYERS);

        }
        if (view.findViewById(R.id.joiners_settings_fragment_container) != null) {
            Fragment settingsFragment = cfm.findFragmentByTag(FRAGMENT_TAG_SETTINGS);

            // In order to restore this fragment properly when re-adding it, use active fragment state to initialise.
            SavedState settingsFragmentState = listener.getSettingsFragmentState();

            if (settingsFragment != null) {
                // If we already have one of these, remove the fragment before reinitialising
                tx.remove(settingsFragment);
            }
            settingsFragment = new SettingsFragment();
            if (settingsFragmentState != null) {
                settingsFragment.setInitialSavedState(settingsFragmentState);
            }
            tx.add(R.id.joiners_settings_fragment_container, settingsFragment, FRAGMENT_TAG_SETTINGS);
        }
        // The layout may contain neither container, as in the pager layout, and then there is
        // nothing to commit.
        if (!tx.isEmpty()) {
            tx.commit();
        }

        // Consumes touches so they do not fall through to views underneath this fragment.
        view.setClickable(true);

        // Finish wiring up the view.
        doPostCreate(view);

        return view;
    }

    private WaitForJoinersFragmentListener getListener() {
        return this.listener;
    }

    private void doPostCreate(View layout) {
        // Only some layouts have a pager; when it is absent, pagerAdapter stays absent and
        // setGameType does nothing.
        viewPager = Optional.fromNullable((ViewPager) layout.findViewById(R.id.joiners_view_pager));
        if (viewPager.isPresent()) {
            // Create the adapter that will return a fragment for each page.
            pagerAdapter = Optional.of(new JoinersPagerAdapter(getChildFragmentManager(), listener));
            // Set up the ViewPager with the sections adapter.
            viewPager.get().setAdapter(pagerAdapter.get());

            TabLayout tabLayout = (TabLayout) layout.findViewById(R.id.joiners_pager_title_strip);
            tabLayout.setupWithViewPager(viewPager.get());
        }
        Button startButton = (Button) layout.findViewById(R.id.start_game);
        if (getListener().isResumingPausedGame()) {
            startButton.setText(R.string.resume);
        }
        // Only the host can start the game; joiners never see the button.
        if (getListener().getGameContext().isGameHost()) {
            startButton.setOnClickListener(new View.OnClickListener() {
                // Called when the start button is clicked inform the listener that the button has been clicked.
                @Override
                public void onClick(View view) {
                    // Reads the current field rather than a captured value, so a click after
                    // detach is ignored if the listener has been cleared.
                    WaitForJoinersFragmentListener listener = getListener();
                    if (listener != null) {
                        listener.trackGameStart();
                        listener.onStartClicked();
                    }
                }
            });
        } else {
            startButton.setVisibility(View.GONE);
        }
    }

    private View findViewById(int id) {
        // Only valid between onCreateView and onDestroyView; setStartEnabled throws if called
        // outside that window.
        if (getView() == null) throw new IllegalStateException();
        return getView().findViewById(id);
    }

    void setStartEnabled(boolean enabled) {
        findViewById(R.id.start_game).setEnabled(enabled);
    }

    void setGameType(GameTypeDTO gameType) {
        if (pagerAdapter.isPresent()) {
            pagerAdapter.get().setGameType(gameType);
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Every transition of this fragment uses the same slide with a 500 ms duration.
        return Animators.slideInOutFragmentTransition(transit, enter, 500, 2);
    }
}
