/*
 * Callback interface with a single no-argument method, onDrawableLoaded.
 */
package com.prilarex.cards.app.gameplay;

public interface CacheListener {

    public void onDrawableLoaded();
}
