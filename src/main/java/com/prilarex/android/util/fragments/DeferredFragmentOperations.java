/*
 * An activity owns this object and forwards onStart and onSaveInstanceState to it. Between those
 * two calls, transactions and pops are queued instead of run, because the fragment manager throws
 * IllegalStateException on a commit after the state was saved.
 */
package com.prilarex.android.util.fragments;

import android.app.Activity;
import android.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * The FragmentHost part of an activity: transactions and back-stack pops asked for after the
 * activity's state was saved are kept, and run when it starts again.
 */
public class DeferredFragmentOperations implements FragmentHost {
    private final Activity activity;
    private boolean stateSaved;
    private final List<FragmentTransaction> pendingTransactions = new ArrayList<>();
    private final List<Runnable> pendingPops = new ArrayList<>();

    public DeferredFragmentOperations(Activity activity) {
        this.activity = activity;
    }

    /** Called from the activity's onStart: commits the kept transactions, then runs the kept pops. */
    public void onStart() {
        // Cleared first, so a commit or pop requested while the lists are running is done at once
        // and not added to a list being iterated.
        stateSaved = false;
        // All kept transactions run before any kept pop, whatever order they were requested in.
        for (FragmentTransaction transaction : pendingTransactions) {
            transaction.commit();
        }
        pendingTransactions.clear();
        for (Runnable pop : pendingPops) {
            pop.run();
        }
        pendingPops.clear();
    }

    /** Called from the activity's onSaveInstanceState. */
    public void onSaveInstanceState() {
        stateSaved = true;
    }

    public boolean isStateSaved() {
        return stateSaved;
    }

    /**
     * Commits at once, or, after the state has been saved, when the activity starts again.
     */
    @Override
    public void commitTransactionEventually(FragmentTransaction transaction) {
        if (stateSaved) {
            pendingTransactions.add(transaction);
        } else {
            transaction.commit();
        }
    }

    @Override
    public void popBackStackEventually(final String name, final int flags) {
        if (stateSaved) {
            // name and flags are captured now, and the fragment manager is looked up only when the
            // pop runs.
            pendingPops.add(() -> activity.getFragmentManager().popBackStack(name, flags));
        } else {
            activity.getFragmentManager().popBackStack(name, flags);
        }
    }
}
