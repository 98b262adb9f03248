/*
 * Declares two host operations: commit a fragment transaction, and pop the back stack by name and
 * flags.
 */
package com.prilarex.android.util.fragments;

import android.app.FragmentTransaction;

public interface FragmentHost {
    public void commitTransactionEventually(FragmentTransaction transaction);

    void popBackStackEventually(String name, int flags);
}
