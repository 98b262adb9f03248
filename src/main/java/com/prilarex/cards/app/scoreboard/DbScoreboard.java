/*
 * Stores one named scoreboard in SQLite. The scoreboards table keeps each board's ordering code.
 * Entry rows carry the board name, a user id, a score and a category, and user names live in a
 * separate users table. The constructor either registers a board with a ranking or reads back the
 * ranking of an existing one, and that ranking later sets the sort direction of getTopEntries.
 * Each instance is bound to one category, so the entries it writes and reads never mix with other
 * categories of the same board.
 */
package com.prilarex.cards.app.scoreboard;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.Lists;
import com.prilarex.cards.rest.api.RankingType;

import java.util.List;

class DbScoreboard implements Scoreboard, HallOfFameContract {
    private final String name;
    private final int category;
    private final SQLiteDatabase db;
    /**
     * Fixed at construction: ASCENDING puts low scores first, and anything else puts high scores
     * first.
     */
    private final RankingType ranking;

    public DbScoreboard(SQLiteDatabase db, String scoreboardName, int category) {
        this(db, scoreboardName, null, category);
    }

    DbScoreboard(SQLiteDatabase db, String scoreboardName, RankingType type, int category) {
        name = scoreboardName;
        this.db = db;
        // if type is specified, assume new or open, and at least not illegal to find an existing scoreboard
        // of a different type.
        if (type != null) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_SCOREBOARD_NAME, scoreboardName);
            values.put(COLUMN_NAME_SCOREBOARD_ORDERING, type == RankingType.ASCENDING ? ORDERING_ASCENDING : ORDERING_DESCENDING);
            // The insert result is not checked, so the ranking below takes the passed type even
            // when a row for this name was already stored with another ordering.
            db.insert(TABLE_NAME_SCOREBOARDS, null, values);
        } else {
            // otherwise, assume open existing.
            Cursor cursor = db.query(TABLE_NAME_SCOREBOARDS, new String[] {
                    COLUMN_NAME_SCOREBOARD_ORDERING}, COLUMN_NAME_SCOREBOARD_NAME + " = ?", new String[] { scoreboardName }, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    // Only the code A reads as ascending; any other stored value, null included,
                    // reads as descending.
                    if (ORDERING_ASCENDING.equals(cursor.getString(0))) {
                        type = RankingType.ASCENDING;
                    } else {
                        type = RankingType.DESCENDING;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Type is null here only when none was passed and the query found no row; HallOfFameBinder
        // turns this exception into a null scoreboard.
        if (type == null) throw new IllegalStateException("Scoreboard " + scoreboardName + " does not exist");
        this.ranking = type;
        this.category = category;
    }

    @Override
    public void insertEntry(ScoreboardEntry scoreboardEntry) {
        ContentValues values = new ContentValues();
        // insert or ignore
        try {
            values.put("id", scoreboardEntry.getUser().getId().toString());
            values.put("name", scoreboardEntry.getUser().getName());
            // insertOrThrow turns any failed insert into SQLException, and after the catch the
            // entry row is added regardless.
            db.insertOrThrow("users", null, values);
        } catch (SQLException sqle) {
            // user must exist
        }
        // A fresh ContentValues keeps the users columns id and name out of the entry row.
        values = new ContentValues();
        values.put(COLUMN_NAME_SCOREBOARD_ENTRY_NAME, name);
        values.put(COLUMN_NAME_SCOREBOARD_ENTRY_USER_ID, scoreboardEntry.getUser().getId().toString());
        values.put(COLUMN_NAME_SCOREBOARD_ENTRY_SCORE, scoreboardEntry.getScore());
        values.put(COLUMN_NAME_SCOREBOARD_ENTRY_CATEGORY, category);
        // No check against earlier entries is made here, so each call adds a row.
        db.insert(TABLE_NAME_SCOREBOARD_ENTRIES, null, values);
    }

    @Override
    public List<ScoreboardEntry> getTopEntries(int i) {
        // Joins each entry to its users row so the user's name can be returned; columns are
        // qualified because both tables share one query.
        String tables = String.format("%s INNER JOIN %s ON %s = %s", TABLE_NAME_SCOREBOARD_ENTRIES, "users",
                "users.id",
                TABLE_NAME_SCOREBOARD_ENTRIES + "." + COLUMN_NAME_SCOREBOARD_ENTRY_USER_ID);
        // The row limit is i passed as text, so with ASCENDING, stored scores 9, 3 and 5, and i =
        // 2, the cursor yields 3 then 5.
        Cursor cursor = db.query(tables, new String[]{"users.name", TABLE_NAME_SCOREBOARD_ENTRIES + "." + COLUMN_NAME_SCOREBOARD_ENTRY_SCORE},
                String.format("%s = ? AND %s = ?", TABLE_NAME_SCOREBOARD_ENTRIES + "." + COLUMN_NAME_SCOREBOARD_ENTRY_NAME, TABLE_NAME_SCOREBOARD_ENTRIES + "." + COLUMN_NAME_SCOREBOARD_ENTRY_CATEGORY),
                new String[]{name, String.valueOf(category)}, null, null,
                String.format(TABLE_NAME_SCOREBOARD_ENTRIES + "." + COLUMN_NAME_SCOREBOARD_ENTRY_SCORE + " " +
                        (ranking == RankingType.ASCENDING ? "ASC" : "DESC")),
                        String.valueOf(i));
        List<ScoreboardEntry> entries;
        try {
            entries = Lists.newArrayList();
            while (cursor.moveToNext()) {
                // Only the name column is selected, so the returned users have a null id.
                ScoreboardUser user = new ScoreboardUser(null, cursor.getString(0));
                entries.add(new ScoreboardEntry(user, cursor.getInt(1)));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    @Override
    public String getName() {
        return name;
    }
}
