/*
 * Stores achievements in a SQLite table and serves them through the TrophyCabinet methods, as a
 * Binder so it can be handed out as a service binder. Every database access runs as a task on the
 * supplied executor. getAchievements and syncAvailableAchievements block until their task
 * finishes, while achieve only queues its update and returns. The database and its helper are
 * opened lazily on first use and shared by all tasks. close releases the database, and the next
 * task that needs it opens it again.
 */
package com.prilarex.cards.app.achievements;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Binder;
import android.preference.PreferenceManager;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.rest.api.AchievementDTO;

import java.io.Closeable;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

public class TrophyCabinetBinder extends Binder implements TrophyCabinet, TrophyCabinetContract, Closeable
{
    private final Context context;
    private final ExecutorService executor;
    private SQLiteDatabase database;
    private TrophyCabinetDbHelper helper;

    public TrophyCabinetBinder(final Context context,
                               final ExecutorService executor)
    {
        this.context = context;
        this.executor = executor;
    }

    /**
     * Synchronized so two tasks running at once cannot each open a database; a SQLiteException
     * from opening is rethrown as the checked SQLException that callers handle.
     */
    private synchronized SQLiteDatabase getDatabase() throws SQLException
    {
        if (database == null)
        {
            try
            {
                database = getHelper().getWritableDatabase();
            }
            catch(SQLiteException e)
            {
                throw new SQLException(e.getMessage(), e);
            }
        }
        return database;
    }

    public Map<String, Achievement> getAchievements()
    {
        try
        {
            // The query runs on the executor while the caller waits on get(), so this call blocks
            // the calling thread for the whole read.
            return executor.submit(new Callable<Map<String, Achievement>>()
            {
                @Override
                public Map<String, Achievement> call() throws Exception
                {
                    SQLiteDatabase db = getDatabase();

                    // Rows come sorted by category, then name, and the LinkedHashMap below keeps
                    // that order for callers that iterate its values.
                    Cursor cursor = db.query(TABLE_NAME_TROPHIES,
                            new String[]{COLUMN_NAME_TROPHY_CATEGORY,
                                    COLUMN_NAME_TROPHY_NAME,
                                    COLUMN_NAME_TROPHY_TITLE,
                                    COLUMN_NAME_TROPHY_DESCRIPTION,
                                    COLUMN_NAME_TROPHY_LEVEL,
                                    COLUMN_NAME_TROPHY_HIDDEN,
                                    COLUMN_NAME_TROPHY_ACHIEVED_ON},
                            null,
                            null,
                            null,
                            null,
                            COLUMN_NAME_TROPHY_CATEGORY + ", " + COLUMN_NAME_TROPHY_NAME);

                    Map<String, Achievement> achievements = Maps.newLinkedHashMap();
                    while(cursor.moveToNext())
                    {
                        // Column indices follow the projection order above: 0 category, 1 name, 2
                        // title, 3 description, 4 level, 5 hidden, 6 achieved_on. Any nonzero
                        // hidden value means true. A NULL achieved_on gives an unachieved
                        // achievement; otherwise its epoch milliseconds become the date.
                        Achievement achievement = new Achievement(cursor.getString(0),
                                                                  cursor.getString(1),
                                                                  cursor.getString(2),
                                                                  cursor.getString(3),
                                                                  cursor.getInt(4),
                                                                  cursor.getInt(5)!=0,
                                                                  cursor.isNull(6) ? null : new Date(cursor.getLong(6)));
                        achievements.put(AchievementDTO.qualifiedName(achievement.getCategory(), achievement.getName()), achievement);
                    }
                    cursor.close();
                    return achievements;
                }
            }).get();
        }
        catch (InterruptedException e1)
        {
            // Restores the interrupt flag that get() cleared before turning the interruption into
            // an unchecked exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted during SQL fetch of trophies");
        }
        catch(ExecutionException ex)
        {
            // Any failure inside the task arrives wrapped in ExecutionException and is rethrown
            // unchecked with it as the cause, including a SQLException from opening the database.
            throw new RuntimeException("Unexpected exception reading trophies", ex);
        }
    }

    /**
     * The whole list is written in one transaction, so either every achievement in it is stored
     * or, on any failure, none are.
     */
    public void syncAvailableAchievements(final List<Achievement> achievements)
            throws SQLException
    {
        try
        {
            executor.submit(new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    SQLiteDatabase db = getDatabase();
                    db.beginTransaction();
                    try
                    {
                        // Read once per sync; when true, every synced row gets a NULL achieved
                        // date, clearing its achieved state.
                        boolean erase = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("erase_achievements", false);
                        // The sub-select fills achieved_on from the row already stored for the
                        // same category and name, so an achieved date is carried into the
                        // rewritten row along with the new metadata. For an achievement not yet
                        // stored, the sub-select finds no row and yields NULL, so it starts
                        // unachieved. With the erase flag, the sub-select selects NULL instead of
                        // the column.
                        String insertSql = String.format(
                                "INSERT OR REPLACE" +
                                    " INTO " + TABLE_NAME_TROPHIES +
                                        " ( " + COLUMN_NAME_TROPHY_CATEGORY + ", " + COLUMN_NAME_TROPHY_NAME + ", " +
                                              COLUMN_NAME_TROPHY_TITLE + ", " +
                                              COLUMN_NAME_TROPHY_DESCRIPTION + ", " +
                                              COLUMN_NAME_TROPHY_LEVEL + ", " +
                                              COLUMN_NAME_TROPHY_HIDDEN + ", " +
                                              COLUMN_NAME_TROPHY_ACHIEVED_ON + ") " +
                                            "VALUES ( ?, ?, ?, ?, ?, ?, " +
                                                    "( SELECT " + (erase ? "NULL" : COLUMN_NAME_TROPHY_ACHIEVED_ON) + " " +
                                                    "FROM " + TABLE_NAME_TROPHIES + " " +
                                                    "WHERE " + COLUMN_NAME_TROPHY_CATEGORY + " = ? AND " + COLUMN_NAME_TROPHY_NAME + " = ?) " + ")");
                        // One compiled statement is reused for every achievement, with its
                        // parameters rebound each time.
                        SQLiteStatement stmt = db.compileStatement(insertSql);
                        try
                        {
                            for (Achievement achievement : achievements)
                            {
                                // Parameters 1 to 6 fill the new row; 7 and 8 repeat category and
                                // name for the sub-select's WHERE clause.
                                stmt.clearBindings();
                                stmt.bindString(1, achievement.getCategory());
                                stmt.bindString(2, achievement.getName());
                                stmt.bindString(3, achievement.getTitle());
                                stmt.bindString(4, achievement.getDescription());
                                stmt.bindLong(5, achievement.getLevel());
                                stmt.bindLong(6, achievement.isHidden() ? 1 : 0);
                                stmt.bindString(7, achievement.getCategory());
                                stmt.bindString(8, achievement.getName());
                                // executeInsert returns -1 on failure. Throwing here skips
                                // setTransactionSuccessful, so endTransaction rolls back every row
                                // written in this sync.
                                if (stmt.executeInsert() == -1)
                                {
                                    throw new SQLException(MessageFormat.format("Failed to insert achievement {0}", achievement.getName()));
                                }
                            }
                        }
                        finally
                        {
                            stmt.close();
                        }
                        db.setTransactionSuccessful();
                    }
                    finally
                    {
                        // Always ends the transaction, which commits only if
                        // setTransactionSuccessful was reached.
                        db.endTransaction();
                    }
                    return null;
                }
            }).get();
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted during SQL fetch of trophies", ex);
        }
        catch(ExecutionException ex)
        {
            // An SQLException or unchecked failure thrown inside the task is rethrown as is, and
            // any other failure is wrapped in a RuntimeException.
            Throwables.propagateIfPossible(ex.getCause(), SQLException.class);
            throw new RuntimeException("Unexpected exception", ex);
        }
    }

    /**
     * Returns as soon as the update is queued, so the caller gets neither a result nor an error.
     */
    public void achieve(final String category, final String name)
    {
        executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SQLiteDatabase db = getDatabase();
                    ContentValues contents = new ContentValues();
                    // Stored as epoch milliseconds, the form getAchievements turns back into a
                    // Date; if no row matches the category and name, the update changes nothing.
                    long now = new Date().getTime();
                    contents.put(COLUMN_NAME_TROPHY_ACHIEVED_ON, now);
                    db.update(TABLE_NAME_TROPHIES,
                            contents,
                            COLUMN_NAME_TROPHY_CATEGORY + " = ? AND " + COLUMN_NAME_TROPHY_NAME + " = ?",
                            new String[]{category, name});
                } catch (SQLException e)
                {
                    // A failure to open the database is not thrown to the caller but reported to
                    // analytics and shown to the user as a toast.
                    CardsApplication.getAnalytics().sendException(e, e.getMessage());
                    new Toaster().toast(context, context.getString(R.string.error_unable_to_open_database, e.getMessage()));
                }
            }
        });
    }

    /**
     * Created once and kept after close, so reopening the database reuses the same helper.
     */
    private synchronized TrophyCabinetDbHelper getHelper()
    {
        if (helper == null)
        {
            helper = new TrophyCabinetDbHelper(context);
        }
        return helper;
    }

    @Override
    public synchronized void close()
    {
        if (database != null)
        {
            // Clearing the field lets getDatabase open a fresh connection if a task runs after
            // close.
            database.close();
            database = null;
        }
    }
}
