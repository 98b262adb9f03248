/*
 * Names of the scoreboard tables and columns, plus the one-letter codes stored in the ordering
 * column; DbScoreboard reads any code other than the ascending one as descending.
 */
package com.prilarex.cards.app.scoreboard;

import com.prilarex.cards.app.db.UsersContract;

public interface HallOfFameContract extends UsersContract {
    String TABLE_NAME_SCOREBOARDS = "scoreboards";
    String TABLE_NAME_SCOREBOARD_ENTRIES = "scoreboard_entries";
    String COLUMN_NAME_SCOREBOARD_NAME = "scoreboard_name";
    String COLUMN_NAME_SCOREBOARD_ORDERING = "ordering";
    String COLUMN_NAME_SCOREBOARD_ENTRY_NAME = "scoreboard_name";
    String COLUMN_NAME_SCOREBOARD_ENTRY_SCORE = "score";
    String COLUMN_NAME_SCOREBOARD_ENTRY_USER_ID = "user_id";
    String COLUMN_NAME_SCOREBOARD_ENTRY_CATEGORY = "category";
    String ORDERING_ASCENDING = "A";
    String ORDERING_DESCENDING = "D";
}
