/*
 * Supplies a pager with a players page and a settings page, or only the players page while
 * resuming a paused game. instantiateItem and destroyItem queue fragment add, attach and detach
 * operations on one shared pending transaction, which finishUpdate commits and then executes at
 * once. The first time a page is built, a fragment already in the manager under that page's tag is
 * removed, and the saved state the controller returns for that page seeds the new fragment.
 */
package com.prilarex.cards.app.joining;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.rest.api.GameTypeDTO;

public class JoinersPagerAdapter extends PagerAdapter {
    private static final int PAGE_PLAYERS = 0;
    private static final int PAGE_SETTINGS = 1;
    private final FragmentManager fragmentManager;
    private PlayersFragment playersFragment;
    private final WaitForJoinersFragment.WaitForJoinersFragmentListener controller;
    private SettingsFragment settingsFragment;
    /**
     * Opened lazily by instantiateItem or destroyItem and null again after finishUpdate commits
     * it.
     */
    private FragmentTransaction pendingTransaction;

    public JoinersPagerAdapter(FragmentManager fm, WaitForJoinersFragment.WaitForJoinersFragmentListener controller) {
        this.fragmentManager = fm;
        this.controller = controller;
    }

    @Override
    public int getCount() {
        // While resuming, only position 0 exists, so the settings fragment is never instantiated.
        return controller.isResumingPausedGame() ? 1 : 2;
    }

    void setGameType(GameTypeDTO gameType) {
        // Makes the pager re-query the page count and pages.
        notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Resources res = CardsApplication.get().getResources();
        switch (position) {
            case PAGE_PLAYERS:
                return res.getString(R.string.page_title_players);
            case PAGE_SETTINGS:
                return res.getString(R.string.page_title_settings);
            default:
                // Positions outside the two known pages have no title.
                return null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page view belongs to the fragment whose root view it is.
        return ((Fragment) object).getView() == view;
    }

    @SuppressLint("CommitTransaction")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = null;
        if (position == PAGE_PLAYERS) {
            if (pendingTransaction == null) {
                pendingTransaction = fragmentManager.beginTransaction();
            }
            // The first build always creates a fresh fragment; an old one under the same tag is
            // swapped out rather than reused.
            if (playersFragment == null) {
                PlayersFragment preExistingFragment = (PlayersFragment) fragmentManager.findFragmentByTag("playersFragment");
                playersFragment = new PlayersFragment();
                if (preExistingFragment != null) {
                    // Retrieve and set the old state in the new fragment
                    Fragment.SavedState oldState = controller.getPlayersFragmentState();
                    playersFragment.setInitialSavedState(oldState);
                    pendingTransaction.remove(preExistingFragment);
                }
                pendingTransaction.add(container.getId(), playersFragment, "playersFragment");
            } else
                pendingTransaction.attach(playersFragment);
            page = playersFragment;
        } else if (position == PAGE_SETTINGS) {
            if (pendingTransaction == null) {
                pendingTransaction = fragmentManager.beginTransaction();
            }
            if (settingsFragment == null) {
                SettingsFragment prevFragment = (SettingsFragment) fragmentManager.findFragmentByTag("settingsFragment");
                settingsFragment = new SettingsFragment();
                if (prevFragment != null) {
                    Fragment.SavedState oldState = controller.getSettingsFragmentState();
                    settingsFragment.setInitialSavedState(oldState);
                    pendingTransaction.remove(prevFragment);
                }
                pendingTransaction.add(container.getId(), settingsFragment, "settingsFragment");
            } else
                pendingTransaction.attach(settingsFragment);
            page = settingsFragment;
        }
        return page;
    }

    @SuppressLint("CommitTransaction")
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (pendingTransaction == null) {
            pendingTransaction = fragmentManager.beginTransaction();
        }
        // Detaching rather than removing keeps the fragment in the manager so instantiateItem can
        // attach it again.
        pendingTransaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (pendingTransaction != null) {
            pendingTransaction.commit();
            pendingTransaction = null;
            // Running the transaction immediately lets the fragments create their views before the
            // pager matches views with isViewFromObject, which compares against getView().
            fragmentManager.executePendingTransactions();
        }
    }

}
