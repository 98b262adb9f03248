/*
 * Reports whether the FragmentManager back stack has an entry named stackEntryName, scanning from
 * the newest entry down and stopping at the first match; an empty stack gives false.
 */
package com.prilarex.android.util.fragments;

import android.app.FragmentManager;

public class Fragments {
    public static boolean isInBackStack(FragmentManager fm, String stackEntryName) {
        boolean isInstanceInBackStack = false;
        for (int i= fm.getBackStackEntryCount() - 1; i >= 0; i--) {
            // Calling equals on stackEntryName lets unnamed entries compare false, but a null
            // stackEntryName throws once any entry exists.
            if (stackEntryName.equals(fm.getBackStackEntryAt(i).getName())) {
                isInstanceInBackStack = true;
                break;
            }
        }
        return isInstanceInBackStack;
    }
}
