/*
 * A named score list that accepts entries and returns the best ones.
 */
package com.prilarex.cards.app.scoreboard;

import com.prilarex.utils.name.HasName;

import java.util.List;

public interface Scoreboard extends HasName {
    void insertEntry(ScoreboardEntry scoreboardEntry);

    List<ScoreboardEntry> getTopEntries(int i);
}
