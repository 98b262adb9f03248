/*
 * Opens, builds and upgrades the app's SQLite database, and shares one open connection among
 * callers. acquireDatabase opens it lazily through a private helper and counts holders;
 * releaseDatabase closes it once the count falls back to zero. Both methods are synchronized on
 * the class. onCreate builds the current schema for a new file, onUpgrade brings older versions up
 * to it step by step, and onConfigure turns on foreign-key enforcement on every open.
 */
package com.prilarex.cards.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.scoreboard.HallOfFameContract;

import java.sql.SQLException;

public class DorvoLiaDbHelper extends SQLiteOpenHelper implements DecksContract, PurchasesContract, TemplatesContract, HallOfFameContract {
    private static final String DATABASE_NAME = "halloffame.db";
    /**
     * Raising this makes the framework call onUpgrade with the stored version, so each schema
     * change needs a step there as well as in onCreate.
     */
    private static final int DATABASE_VERSION = 13;
    private static final String INDEX_NAME_SCOREBOARD_ENTRIES_SCORE_IDX = "scoreboard_entries_score_idx";

    /**
     * Number of acquires not yet released; each acquire must be matched by one release.
     */
    private static int refCount = 0;

    private static SQLiteDatabase database;

    /**
     * The count rises only after a successful open, and a SQLiteException becomes a
     * java.sql.SQLException carrying its message. With two holders the count is 2; the first
     * release leaves the database open at 1, and the second closes it at 0.
     */
    public static synchronized SQLiteDatabase acquireDatabase() throws SQLException {
        if (database == null) {
            try {
                database = new DorvoLiaDbHelper(CardsApplication.getContext()).getWritableDatabase();
            } catch (SQLiteException e) {
                throw new SQLException("Unable to open database", e.getMessage());
            }
        }
        ++refCount;
        return database;
    }

    public static synchronized void releaseDatabase() {
        --refCount;
        if (refCount == 0) {
            database.close();
            database = null;
        }
    }

    private DorvoLiaDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the version 13 schema directly, because the framework does not run onUpgrade for
        // a new file; no decks or cards tables are made.
        db.execSQL(String.format("CREATE TABLE %s ( %s TEXT PRIMARY KEY,%s TEXT )",
                "scoreboards", "scoreboard_name", "ordering"));
        db.execSQL(String.format("CREATE TABLE %s ( %s TEXT PRIMARY KEY, %s TEXT )",
                TABLE_NAME_USERS, COLUMN_NAME_USER_ID, COLUMN_NAME_USER_NAME));
        // category defaults to -1, the same column and default that the version 1 upgrade adds.
        db.execSQL(String.format("CREATE TABLE %s ( %s TEXT, %s TEXT, %s INTEGER, %s INTEGER NOT NULL DEFAULT -1, FOREIGN KEY ( %s ) REFERENCES %s ( %s ), FOREIGN KEY ( %s ) REFERENCES %s ( %s ) )",
                "scoreboard_entries",
                "scoreboard_name",
                "user_id",
                "score",
                "category",
                "scoreboard_name",
                "scoreboards",
                "scoreboard_name",
                "user_id",
                TABLE_NAME_USERS,
                COLUMN_NAME_USER_ID));
        // Ordering by board name and then by score descending lets SQLite read one board's entries
        // from highest score down straight from the index.
        db.execSQL(String.format("CREATE INDEX %s ON %s ( %s, %s DESC ) ",
                INDEX_NAME_SCOREBOARD_ENTRIES_SCORE_IDX,
                "scoreboard_entries",
                "scoreboard_name",
                "score"));
        createTemplatesTable(db);
        createPurchasesTable(db);
    }

    /**
     * IF EXISTS keeps each drop harmless when that table is already gone.
     */
    private void dropDecksTable(SQLiteDatabase db) throws android.database.SQLException {
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_NAME_CARDS));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_NAME_DECKS));
    }

    private void createTemplatesTable(SQLiteDatabase db) throws android.database.SQLException {
        // The composite key allows one template per name per user, and with foreign keys on,
        // user_id must already exist in users.
        db.execSQL(String.format("CREATE TABLE %s (%s TEXT NOT NULL, %s TEXT NOT NULL, %s BLOB, %s INTEGER, %s INTEGER, FOREIGN KEY ( %s ) REFERENCES %s ( %s ) PRIMARY KEY ( %s, %s ))",
                TABLE_NAME_TEMPLATES,
                COLUMN_NAME_TEMPLATE_USER_ID,
                COLUMN_NAME_TEMPLATE_NAME,
                COLUMN_NAME_TEMPLATE_DATA,
                COLUMN_NAME_TEMPLATE_MINPLAYERS,
                COLUMN_NAME_TEMPLATE_MAXPLAYERS,
                COLUMN_NAME_TEMPLATE_USER_ID,
                TABLE_NAME_USERS,
                COLUMN_NAME_USER_ID,
                COLUMN_NAME_TEMPLATE_USER_ID,
                COLUMN_NAME_TEMPLATE_NAME));
    }

    private void createPurchasesTable(SQLiteDatabase db) throws android.database.SQLException {
        // sku_id is the primary key, so each SKU is stored at most once.
        db.execSQL(String.format("CREATE TABLE %s (%s TEXT NOT NULL,PRIMARY KEY ( %s ))",
                TABLE_NAME_PURCHASES,
                COLUMN_NAME_PURCHASES_SKU_ID,
                COLUMN_NAME_PURCHASES_SKU_ID));
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Enforced on every open, so inserts into scoreboard_entries and templates must point at
        // existing rows.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only shows a toast and leaves the schema as it is; overriding stops the framework
        // default, which throws on a downgrade.
        new Toaster().toast(CardsApplication.getContext(), "Downgrading database from "+oldVersion+" to "+newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            db.execSQL(String.format("ALTER TABLE scoreboard_entries ADD COLUMN category INTEGER NOT NULL DEFAULT -1"));
        }
        if (oldVersion <= 2) {
            createTemplatesTable(db);
        } else {
            if (oldVersion == 3) {
                upgradeTemplatesTableFrom3To4(db);
            }
            if (oldVersion == 4) {
                upgradeTemplatesTableFrom4To5(db);
            }
        }
        if (oldVersion <= 4) {
            createPurchasesTable(db);
        }
        if (oldVersion <= 12) {
            dropDecksTable(db);
        }
    }

    private void upgradeTemplatesTableFrom3To4(SQLiteDatabase db) {
        // Runs the rename, copy and drop all or nothing, so a failure leaves the original table in
        // place.
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE templates RENAME TO templates_OLD");
            createTemplatesTable(db);
            // Rows that repeat an earlier (user_id, name) pair are skipped, and the copied rows
            // get null player counts.
            db.execSQL("INSERT OR IGNORE INTO templates ( user_id , name, data ) SELECT user_id, name, data FROM templates_OLD");
            db.execSQL("DROP TABLE templates_OLD");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void upgradeTemplatesTableFrom4To5(SQLiteDatabase db) {
        // The new columns have no default, so existing rows read null.
        db.execSQL("ALTER TABLE templates ADD COLUMN minPlayers INTEGER");
        db.execSQL("ALTER TABLE templates ADD COLUMN maxPlayers INTEGER");
    }
}
