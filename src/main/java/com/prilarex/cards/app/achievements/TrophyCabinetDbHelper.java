package com.prilarex.cards.app.achievements;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the trophy cabinet database. The category and name pair is the primary key, which the
 * binder's INSERT OR REPLACE relies on; achieved_on holds epoch milliseconds, or NULL.
 */
class TrophyCabinetDbHelper extends SQLiteOpenHelper implements TrophyCabinetContract
{
    private static final String DATABASE_NAME = "trophycabinet.db";
    private static final int DATABASE_VERSION = 1;

    TrophyCabinetDbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(String.format("CREATE TABLE %s ( %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT, %s TEXT, %s INTEGER NOT NULL, %s INTEGER NOT NULL DEFAULT 0, %s INTEGER, PRIMARY KEY ( %s, %s ) )",
                TABLE_NAME_TROPHIES,
                COLUMN_NAME_TROPHY_CATEGORY,
                COLUMN_NAME_TROPHY_NAME,
                COLUMN_NAME_TROPHY_TITLE,
                COLUMN_NAME_TROPHY_DESCRIPTION,
                COLUMN_NAME_TROPHY_LEVEL,
                COLUMN_NAME_TROPHY_HIDDEN,
                COLUMN_NAME_TROPHY_ACHIEVED_ON,
                COLUMN_NAME_TROPHY_CATEGORY,
                COLUMN_NAME_TROPHY_NAME));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Version 1 is the only schema so far.
    }
}
