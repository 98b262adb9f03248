/*
 * Builds the recent-games list from intent URIs saved as a string set in SharedPreferences. Before
 * reading, a single URI stored under the older key is merged into the set and that key is removed.
 * Each URI is parsed into an Intent and turned into a RecentGameListItem by listItem, which takes
 * the host, label, owner, timestamp and host flags from GamePlayActivity's intent helpers. URIs
 * that fail to parse are logged and skipped. The recovery-save provider reuses listItem for its
 * own entry.
 */
package com.prilarex.cards.app.start;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.gameplay.GamePlayActivity;
import com.prilarex.util.android.p2p.ServiceRecord;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A recent game provider that uses URIs from a {@link SharedPreferences} object and attempts to parse each URI
 * as an intent.
 */
public class IntentRecentGameProvider implements RecentGameProvider
{
    private final SharedPreferences prefs;

    public IntentRecentGameProvider(SharedPreferences prefs)
    {
        this.prefs = prefs;
    }

    @Override
    public List<RecentGameListItem> getRecentGames()
    {
        // Runs first so that a legacy save is already in the set read below.
        upgradeFromLegacySaves();
        ImmutableList.Builder<RecentGameListItem> recentGames = ImmutableList.builder();
        // A missing key gives an empty list; items come out in the set's iteration order,
        // unsorted.
        for (String s: prefs.getStringSet("suspendedGameUris", Collections.<String>emptySet())) {
            try {
                Intent intent = Intent.parseUri(s, 0);
                RecentGameListItem.DeleteHandler deleteHandler = null;
                // Only games that live on this device, or that this device hosts, get a handler;
                // other items have none and show no delete icon.
                if (GamePlayActivity.isLocalP2PGame(intent) || GamePlayActivity.isGameHost(intent)) {
                    deleteHandler = new RecentGameListItem.DeleteHandler() {
                        @Override
                        public void delete(StartDrawerAdapter.Controller controller, RecentGameListItem item)
                        {
                            controller.deleteRecentGame(item);
                        }
                    };
                }
                RecentGameListItem item = listItem(intent, deleteHandler);
                recentGames.add(item);
            } catch (URISyntaxException e) {
                Logger.getLogger(IntentRecentGameProvider.class.getName()).log(Level.WARNING, "Unable to parse saved game URI.", e);
            }
        }
        return recentGames.build();
    }

    /**
     * The host name comes from the first kind that matches. Internet games use the data URI's
     * host, local peer-to-peer games use the localized this-device string, and remote peer-to-peer
     * games use the instance name parsed from the fully qualified service name. For any other
     * intent it stays empty.
     */
    static RecentGameListItem listItem(Intent intent, RecentGameListItem.DeleteHandler onDelete)
    {
        String hostName = "";
        boolean locallyHosted = false;
        if (GamePlayActivity.isInternetGame(intent)) {
            hostName = intent.getData().getHost();
        } else if (GamePlayActivity.isLocalP2PGame(intent)) {
            hostName = CardsApplication.get().getResources().getString(R.string.this_device);
            // locallyHosted is true only in the local peer-to-peer case.
            locallyHosted = true;
        } else if (GamePlayActivity.isRemoteP2PGame(intent)) {
            String fqInstanceName = GamePlayActivity.fqInstanceName(intent);
            ServiceRecord sr = ServiceRecord.createFromFQServiceName(fqInstanceName);
            hostName = sr.instanceName;
        }
        String ownerName = GamePlayActivity.ownerName(intent);
        String label = GamePlayActivity.gameTitle(intent);
        if (label == null) {
            // Fallback label when the intent carries no title.
            label = "Saved Game";
        }
        Date timestamp = GamePlayActivity.timestamp(intent);
        RecentGameListItem item = new RecentGameListItem(
                intent,
                hostName,
                label,
                ownerName,
                timestamp,
                locallyHosted,
                GamePlayActivity.isGameHost(intent),
                onDelete
        );
        return item;
    }

    /**
     * Moves a single saved game URI stored under the legacy key into the set of saved game URIs.
     */
    private void upgradeFromLegacySaves()
    {
        // The empty default means no legacy save is present.
        String legacyPausedGame = prefs.getString("suspendedGameUri", "");
        Set<String> pausedGames = prefs.getStringSet("suspendedGameUris", Collections.<String>emptySet());
        // A new immutable set holding the old entries plus the legacy URI replaces the stored one,
        // and the legacy key is removed in the same edit, so the merge happens once; a URI already
        // in the set is not added twice.
        if (!Strings.isNullOrEmpty(legacyPausedGame)) {
            prefs.edit()
                    .putStringSet("suspendedGameUris", ImmutableSet.<String>builder().addAll(pausedGames).add(legacyPausedGame).build())
                    .remove("suspendedGameUri")
                    .apply();
        }
    }
}
