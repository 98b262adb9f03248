/*
 * Looks up or creates scoreboards by name and category; HallOfFameBinder backs it with SQLite and
 * reports createScoreboard failures as IOException.
 */
package com.prilarex.cards.app.scoreboard;

import com.prilarex.cards.rest.api.RankingType;

import java.io.IOException;

public interface HallOfFame {
    /**
     * Obtains an existing scoreboard.
     * @param scoreboardName the name of the scoreboard to obtain.
     * @return the existing scoreboard, or null if there is no scoreboard with this name.
     */
    Scoreboard getScoreboard(String scoreboardName, int category);

    Scoreboard createScoreboard(String scoreboardName, RankingType type, int category) throws IOException;
}
