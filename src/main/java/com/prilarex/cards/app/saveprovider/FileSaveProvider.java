/*
 * Stores each paused game as one file per game id in the application's paused-games folder. A save
 * file starts with a serialized SaveGameMetadata header. saveGame writes the header and hands back
 * the open stream so the caller writes the game after it, while restoreGame reads the header,
 * checks the id and returns the stream for the caller to read the rest. getGameMetadata reads only
 * the header and turns its string ids back into UUIDs. Construction renames an old single-slot
 * save file to the per-game name, and a restore is announced to JettyService through an intent.
 */
package com.prilarex.cards.app.saveprovider;

import android.content.Intent;

import com.google.common.collect.ImmutableList;
import com.google.common.io.Closeables;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.jettyandroid.JettyService;
import com.prilarex.cards.server.SaveGameProvider;
import com.prilarex.utils.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileSaveProvider implements SaveGameProvider {
    private static final String EXT = ".dat";
    private static final String LEGACY_FILENAME = "paused.dat";

    public FileSaveProvider() {
        // Runs on each construction; the rename only happens while paused.dat exists, so later
        // runs do nothing.
        upgradeLegacySave();
    }

    @Override
    public OutputStream saveGame(GameMetadata metadata) throws SaveGameException {
        // Also creates the save folder if it is missing.
        File destFile = getSaveGameFile(metadata.gameId);
        boolean success = false;
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(destFile));
            try {
                OutputStream metadataStream = IOUtils.append(os);
                ObjectOutputStream metadataOOStream = null;
                try {
                    metadataOOStream = new ObjectOutputStream(metadataStream);
                    // The header stores ids as strings rather than UUIDs.
                    SaveGameMetadata metadataCopy = new SaveGameMetadata(metadata);
                    metadataOOStream.writeObject(metadataCopy);
                } finally {
                    if (metadataOOStream != null)
                        metadataOOStream.close();
                    metadataStream.close();
                }
                // Set only once the header is fully written; an IOException before this leaves it
                // false, so the file stream is closed before the exception is wrapped.
                success = true;
            } finally {
                // the stream is handed to the caller on success, so only close it on failure
                if (!success)
                    Closeables.close(os, success ? false : true);
            }
            // The caller owns the returned stream and must close it; whatever it writes follows
            // the header.
            return os;
        } catch (IOException ex) {
            throw new SaveGameException("Unable to save game.", ex);
        }
    }

    @Override
    public InputStream restoreGame(UUID gameId) throws SaveGameException {
        File saveGameFile = getSaveGameFile(gameId);
        // An unreadable or missing file is reported as null, not as an exception.
        if (saveGameFile.canRead()) {
            InputStream is = null;
            ObjectInputStream ois = null;
            boolean success = false;
            try {
                is = new BufferedInputStream(new FileInputStream(saveGameFile));
                ois = new ObjectInputStream(is);
                SaveGameMetadata metadataCopy = (SaveGameMetadata) ois.readObject();
                // A header naming a different game also yields null, and the finally block closes
                // both streams.
                if (gameId.toString().equals(metadataCopy.gameId)) {
                    success = true;
                    // success keeps the finally block from closing the stream being returned.
                    return is;
                } else {
                    return null;
                }
            } catch (IOException|ClassNotFoundException e) {
                throw new SaveGameException("Unable to read save game", e);
            } finally {
                if (!success && ois != null)
                    Closeables.closeQuietly(ois);
                if (!success && is != null)
                    Closeables.closeQuietly(is);
            }

        } else { 
            return null;
        }
    }

    @Override
    public GameMetadata getGameMetadata(UUID gameId) throws SaveGameException {
        File saveGameFile = getSaveGameFile(gameId);
        return getGameMetadata(saveGameFile);
    }

    private GameMetadata getGameMetadata(File saveGameFile) throws SaveGameException {
        if (saveGameFile.canRead()) {
            InputStream is = null;
            ObjectInputStream ois = null;
            try {
                is = new BufferedInputStream(new FileInputStream(saveGameFile));
                ois = new ObjectInputStream(is);
                SaveGameMetadata metadataCopy = (SaveGameMetadata) ois.readObject();
                ImmutableList.Builder<UUID> playerIdsBuilder = ImmutableList.builder();
                // A header without player ids yields an empty list.
                if (metadataCopy.playerIds != null) {
                    for (String playerIdString : metadataCopy.playerIds) {
                        // UUID.fromString throws IllegalArgumentException on a malformed id, and
                        // that exception is not wrapped in SaveGameException.
                        playerIdsBuilder.add(UUID.fromString(playerIdString));
                    }
                }
                GameMetadata m = new GameMetadata(
                        UUID.fromString(metadataCopy.gameId),
                        UUID.fromString(metadataCopy.ownerId),
                        playerIdsBuilder.build());
                return m;
            } catch (IOException|ClassNotFoundException e) {
                throw new SaveGameException("Unable to read save game", e);
            } finally {
                if (ois != null)
                    Closeables.closeQuietly(ois);
                if (is != null)
                    Closeables.closeQuietly(is);
            }

        } else {
            return null;
        }
    }

    @Override
    public void onGameRestored(UUID gameId) {
        // JettyService receives the restoredGame action with the game id in the "gameId" extra.
        Intent intent = new Intent(CardsApplication.get(), JettyService.class)
                .setAction("com.prilarex.cards.jettyservice.restoredGame")
                .putExtra("gameId", gameId);
        CardsApplication.get().startService(intent);
    }

    private void upgradeLegacySave() {
        File saveFolder = CardsApplication.get().getPausedGamesFolder();
        if (saveFolder.isDirectory()) {
            File legacySaveFile = new File(saveFolder, LEGACY_FILENAME);
            if (legacySaveFile.exists()) {
                try {
                    GameMetadata metadata = getGameMetadata(legacySaveFile);
                    File destFile = getSaveGameFile(metadata.gameId);
                    // The new name comes from the game id inside the legacy header; after a failed
                    // rename the old file stays and the next construction tries again.
                    if (!legacySaveFile.renameTo(destFile)) {
                        Logger.getLogger(FileSaveProvider.class.getName()).log(Level.WARNING, "Unable to rename legacy save file");
                    }
                } catch (SaveGameException e) {
                    // A legacy file whose header can't be read is logged and left in place.
                    Logger.getLogger(FileSaveProvider.class.getName()).log(Level.WARNING, "Unable to read legacy save file.", e);
                }
            }
        }
    }

    private File getSaveGameFile(UUID gameId) throws SaveGameException {
        File destFolder = CardsApplication.get().getPausedGamesFolder();
        if (!destFolder.isDirectory()) {
            if (!destFolder.mkdirs())
                throw new SaveGameException("Unable to create saved game folder.");
        }
        // For example, id 123e4567-e89b-12d3-a456-426614174000 maps to
        // 123e4567-e89b-12d3-a456-426614174000.dat.
        return new File(destFolder, gameId.toString() + EXT);
    }

    @Override
    public void deleteGame(UUID gameId) throws SaveGameException {
        File saveFile = getSaveGameFile(gameId);
        // File.delete also returns false for a missing file, so deleting a game with no save
        // throws.
        if (!saveFile.delete()) {
            throw new SaveGameException("Unable to delete the save.");
        }
    }

    @Override
    public Iterable<UUID> getGamesToUpgrade() {
        return Collections.emptyList();
    }

    @Override
    public Iterable<? extends GameMetadata> getGamesForPlayer(UUID playerId) throws SaveGameException {
        return Collections.emptyList();
    }
}
