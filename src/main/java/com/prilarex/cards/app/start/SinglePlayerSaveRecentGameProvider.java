/*
 * Reports a single-player saved game as one recent-game entry when JettyService finds a save in
 * the app's cache directory, and as no entries otherwise.
 */
package com.prilarex.cards.app.start;

import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.jettyandroid.JettyService;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * A recent game provider that inspects the cache directory for saved single-player games.
 */
class SinglePlayerSaveRecentGameProvider implements RecentGameProvider
{
    private final File saveDir;

    public SinglePlayerSaveRecentGameProvider()
    {
        saveDir = CardsApplication.get().getCacheDir();
    }

    @Override
    public List<RecentGameListItem> getRecentGames()
    {
        if (JettyService.isSavedGamePresent(saveDir)) {
            // The entry has no intent, host, owner, timestamp or delete handler, so its id is null
            // and it cannot be deleted; it is flagged as locally hosted and as hosted by this
            // device.
            return Collections.singletonList(new RecentGameListItem(null, null, CardsApplication.get().getResources().getString(R.string.recent_game_label_local_save), null, null, true, true, null));
        } else {
            return Collections.emptyList();
        }
    }
}
