/*
 * Offers at most one recent-game entry, built from an intent URI stored under a recovery key in
 * SharedPreferences, with its fields taken from IntentRecentGameProvider.listItem. Its delete
 * handler removes that key and sends a local save-expired broadcast carrying the game id.
 */
package com.prilarex.cards.app.start;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.prilarex.cards.app.application.CardsApplication;

import java.net.URISyntaxException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provide a recovery save card if applicable.
 */
class RecoverySaveRecentGameProvider implements RecentGameProvider
{
    private final SharedPreferences prefs;

    RecoverySaveRecentGameProvider(SharedPreferences prefs)
    {
        this.prefs = prefs;
    }

    @Override
    public List<RecentGameListItem> getRecentGames()
    {
        // The empty default means no recovery save, and an empty list is returned.
        String intentStr = prefs.getString("recovery_intent", "");
        ImmutableList.Builder<RecentGameListItem> builder = ImmutableList.builder();
        if (!Strings.isNullOrEmpty(intentStr)) {
            try {
                Intent intent = Intent.parseUri(intentStr, 0);
                // Unlike entries from the saved-games provider, a recovery entry is deletable
                // whatever kind of game it is.
                RecentGameListItem.DeleteHandler deleteHandler = new RecentGameListItem.DeleteHandler()
                {
                    @Override
                    public void delete(StartDrawerAdapter.Controller controller, RecentGameListItem item)
                    {
                        // apply() updates the in-memory preferences at once, so a list rebuilt in
                        // response to the broadcast no longer contains this entry.
                        prefs.edit().remove("recovery_intent").apply();
                        LocalBroadcastManager.getInstance(CardsApplication.getContext()).sendBroadcast(new Intent("com.prilarex.cards.start.saveExpired").putExtra("gameId", item.getId()));
                    }
                };
                RecentGameListItem item = IntentRecentGameProvider.listItem(intent, deleteHandler);
                builder.add(item);
            } catch (URISyntaxException e) {
                Logger.getLogger(RecoverySaveRecentGameProvider.class.getName()).log(Level.WARNING, "Unable to parse recovery URI", e);
            }
        }
        return builder.build();
    }
}
