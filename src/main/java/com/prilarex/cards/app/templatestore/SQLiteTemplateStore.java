/*
 * Keeps game templates in a local SQLite database that is opened lazily and shared by all
 * instances through a static field. Saving first upserts the owner into the users table and only
 * then upserts the template row, so a failed user write skips the template write. The readers
 * return the list of all templates sorted by name, one template's metadata, or its packed data
 * blob. Each method reports failure in its own way: toasts for save and list, false for remove, an
 * empty array for load and an IOException for single lookup.
 */
package com.prilarex.cards.app.templatestore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.Lists;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.db.DorvoLiaDbHelper;
import com.prilarex.cards.app.db.TemplatesContract;
import com.prilarex.cards.server.GameTemplateStore;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLiteTemplateStore implements TemplatesContract, GameTemplateStore {
    /**
     * One connection shared by every instance and reused after the first open; nothing in this
     * class closes it.
     */
    private static SQLiteDatabase database;

    /**
     * Synchronized so that two threads calling at the same time cannot both see null and open two
     * connections; later calls just return the cached one.
     */
    private static synchronized SQLiteDatabase acquireDatabase() throws SQLException {
        if (database == null) {
            database = DorvoLiaDbHelper.acquireDatabase();
        }
        return database;
    }

    @Override
    public void saveTemplate(UUID ownerId, String ownerDisplayName, String templateName, int minPlayers, int maxPlayers, byte[] packedTemplate) {
        try {
            SQLiteDatabase db = acquireDatabase();
            ContentValues values = new ContentValues();
            values.put("id", ownerId.toString());
            values.put("name", ownerDisplayName);
            // CONFLICT_REPLACE replaces any existing row that clashes on a constraint, which
            // refreshes the owner's display name; a result of -1 means the insert failed.
            long result = db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (result != -1) {
                ContentValues templateValues = new ContentValues();
                templateValues.put("user_id", ownerId.toString());
                templateValues.put("name", templateName);
                templateValues.put("data", packedTemplate);
                templateValues.put("minPlayers", minPlayers);
                templateValues.put("maxPlayers", maxPlayers);
                // Runs only when the user row succeeded, so result ends up holding whichever
                // insert ran last.
                result = db.insertWithOnConflict("templates", null, templateValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // A -1 from either insert ends here, with a warning log and the failure toast instead
            // of the success one.
            if (result == -1) {
                Logger.getLogger(SQLiteTemplateStore.class.getName()).log(Level.WARNING, "Unable to insert data for template {0}", templateName);
                new Toaster().toast(CardsApplication.getContext(), R.string.template_save_failure);
            } else {
                new Toaster().toast(CardsApplication.getContext(), R.string.template_save_success);
            }
        } catch (SQLException ex) {
            Logger.getLogger(SQLiteTemplateStore.class.getName()).log(Level.WARNING, "Unable to open database", ex);
            new Toaster().toast(CardsApplication.getContext(), R.string.template_save_failure);
        }
    }

    @Override
    public Iterable<TemplateInfo> getTemplates() {
        List<TemplateInfo> templateInfos = Lists.newArrayList();
        try {
            SQLiteDatabase db = acquireDatabase();
            // No selection, so every template row is read, sorted by name.
            Cursor results = db.query("templates",
                    new String[]{"user_id", "name", "minPlayers", "maxPlayers"},
                    null,
                    null,
                    null,
                    null,
                    "name ASC");
            try {
                while (results.moveToNext()) {
                    TemplateInfo templateInfo = new TemplateInfo();
                    // UUID.fromString throws IllegalArgumentException on text that is not a UUID,
                    // and nothing here catches it.
                    templateInfo.owner = UUID.fromString(results.getString(0));
                    templateInfo.name = results.getString(1);
                    // A NULL minPlayers becomes 1 and a NULL maxPlayers becomes 6; getTemplate
                    // uses the same defaults, so keep the two in step.
                    templateInfo.minPlayers = results.isNull(2) ? 1 : results.getInt(2);
                    templateInfo.maxPlayers = results.isNull(3) ? 6 : results.getInt(3);
                    templateInfos.add(templateInfo);
                }
            } finally {
                // Closed in finally so the cursor is released even if a row fails to parse.
                results.close();
            }
        } catch (SQLException ex) {
            // Only acquireDatabase declares java.sql.SQLException, so this path runs before any
            // row is read and the returned list is empty.
            new Toaster().toast(CardsApplication.getContext(),
                    CardsApplication.getContext().getString(R.string.error_unable_to_open_database, ex.getMessage()));
        }
        return templateInfos;
    }

    @Override
    public boolean removeTemplate(UUID owner, String name) {
        boolean result = true;
        try {
            SQLiteDatabase db = acquireDatabase();
            // Both values go in as bound arguments, so only the row matching this owner and this
            // name is deleted.
            int rowsDeleted = db.delete("templates", String.format("%s = ? AND %s = ?", "user_id", "name"),
                    new String[]{owner.toString(), name});
            // Zero rows deleted, for example a name that was never saved, also counts as failure.
            if (rowsDeleted <= 0) {
                result = false;
            }
        } catch (SQLException ex) {
            Logger.getLogger(SQLiteTemplateStore.class.getName()).log(Level.WARNING, "Unable to remove template", ex);
            result = false;
        }
        return result;
    }

    @Override
    public byte[] loadTemplate(UUID owner, String name) {
        byte[] data;
        try {
            SQLiteDatabase db = acquireDatabase();
            Cursor results = db.query("templates", new String[]{"data"},
                    String.format("%s = ? AND %s = ?", "user_id", "name"),
                    new String[]{owner.toString(), name},
                    null, null, null);
            try {
                // Only the first matching row is read; an empty array means no row was found or
                // the database could not be opened.
                if (results.moveToNext()) {
                    data = results.getBlob(0);
                } else {
                    data = new byte[0];
                }
            } finally {
                    results.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(SQLiteTemplateStore.class.getName()).log(Level.WARNING, "Unable to load template", ex);
            data = new byte[0];
        }
        return data;
    }

    @Override
    public TemplateInfo getTemplate(UUID owner, String name) throws IOException {
        TemplateInfo templateInfo;
        try {
            SQLiteDatabase db = acquireDatabase();
            Cursor results = db.query("templates", new String[]{"user_id", "name", "minPlayers", "maxPlayers"},
                    String.format("%s = ? AND %s = ?", "user_id", "name"),
                    new String[]{owner.toString(), name},
                    null, null, null);
            // Stays null when no row matches, so callers must check for null.
            templateInfo = null;
            try {
                if (results.moveToNext()) {
                    templateInfo = new TemplateInfo();
                    templateInfo.owner = UUID.fromString(results.getString(0));
                    templateInfo.name = results.getString(1);
                    templateInfo.minPlayers = results.isNull(2) ? 1 : results.getInt(2);
                    templateInfo.maxPlayers = results.isNull(3) ? 6 : results.getInt(3);
                }
            } finally {
                    results.close();
            }
        } catch (SQLException ex) {
            // Unlike the other methods, this one passes the failure to the caller as an
            // IOException that wraps the cause.
            throw new IOException(ex.getMessage(), ex);
        }
        return templateInfo;
    }
}
