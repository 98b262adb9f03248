/*
 * Serves scoreboards to clients of HallOfFameService. Each call wraps the shared SQLite database
 * in a new DbScoreboard. The database is acquired lazily on first use and released when the
 * service is destroyed.
 */
package com.prilarex.cards.app.scoreboard;

import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;

import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.db.DorvoLiaDbHelper;
import com.prilarex.cards.rest.api.RankingType;

import java.io.IOException;
import java.sql.SQLException;

public class HallOfFameBinder extends Binder implements HallOfFame {
    /**
     * Null until the first getDatabase call, and guarded by this object's lock.
     */
    private SQLiteDatabase database;

    @Override
    public Scoreboard getScoreboard(String scoreboardName, int category) {
        DbScoreboard board = null;
        try {
            board = new DbScoreboard(getDatabase(), scoreboardName, category);
        } catch (IllegalStateException ise) {
            // scoreboard does not exist
        } catch (SQLException sqle) {
            // A database error is sent to analytics and shown as a toast, then null is returned
            // just as for a missing board.
            CardsApplication.getAnalytics().sendException(sqle, sqle.getMessage());
            new Toaster().toast(CardsApplication.get(), CardsApplication.get().getString(R.string.error_unable_to_open_database, sqle.getMessage()));
        }
        return board;
    }

    @Override
    public Scoreboard createScoreboard(String scoreboardName, RankingType type, int category) throws IOException {
        try {
            return new DbScoreboard(getDatabase(), scoreboardName, type, category);
        } catch (SQLException sqle) {
            // Wrapped so callers see only the IOException that HallOfFame declares.
            throw new IOException(sqle.getMessage(), sqle);
        }
    }

    private synchronized SQLiteDatabase getDatabase() throws SQLException {
        if (database == null) {
            database = DorvoLiaDbHelper.acquireDatabase();
        }
        return database;
    }

    synchronized void onDestroy() {
        // Releases only if a database was acquired, so a binder that was never used makes no
        // release call.
        if (database != null) {
            DorvoLiaDbHelper.releaseDatabase();
        }
    }
}
