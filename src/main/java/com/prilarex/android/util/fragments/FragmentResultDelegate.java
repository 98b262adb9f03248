/*
 * Declares a single method that takes a tag string and returns an int.
 */
package com.prilarex.android.util.fragments;

public interface FragmentResultDelegate {
    int addActivityResultDelegate(String tag);
}
