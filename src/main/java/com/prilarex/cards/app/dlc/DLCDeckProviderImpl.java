/*
 * Deck provider that reads deck files from the DLC "decks" folder and falls back to decks bundled
 * in the app assets under war/WEB-INF/decks. Every cached read takes the shared read lock and
 * first drops AbstractDeckProvider's cached state if the static change counter has moved since
 * this instance last checked. Writers take getWriteLock(), change the files, and then call
 * notifyChange under that lock to bump the counter, so each instance reloads on its next read.
 * Thumbnails of built-in decks skip this path and come from app drawable resources.
 */
package com.prilarex.cards.app.dlc;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.jettyandroid.asset.AssetResource;
import com.prilarex.cards.rest.api.DeckDTO;
import com.prilarex.cards.server.decks.AbstractDeckProvider;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.utils.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DLCDeckProviderImpl extends AbstractDeckProvider {
    /**
     * Static, so one lock and one counter cover every instance and the sync code.
     */
    private final static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    // next time you write to the package, increment this.
    private static int changeId = 0;

    private final File dlcDecksFolder;
    private final AssetResource baseResource;
    /**
     * Counter value this instance last loaded against.
     */
    private int currentChangeId;

    public DLCDeckProviderImpl() throws MalformedURLException {
        dlcDecksFolder = getDecksFolder();
        baseResource =
                new AssetResource(
                        CardsApplication.get().getAssets(),
                        new URL("asset:///war/WEB-INF"),
                        null);
        currentChangeId = changeId;
    }

    static File getDecksFolder() {
        return new File(CardsApplication.get().getDlcFolder(),
                "decks");
    }

    @Override
    protected InputStream getResourceAsStream(String path) {
        // A file in the DLC folder wins over a bundled asset with the same path. The result is
        // null when neither exists.
        InputStream is;
        try {
            is = new FileInputStream(new File(dlcDecksFolder, path));
        } catch (FileNotFoundException fnfe) {
            try {
                is = baseResource.addPath("decks/" + path).getInputStream();
            } catch (IOException ioex) {
                is = null;
            }
        }
        return is;
    }

    @Override
    protected Collection<String> getResourcePaths(String subPath) {
        // Merges the listings of the DLC folder and the bundled assets into one set. Each name is
        // prefixed with the sub-path and a single "/", and DLC directories get a trailing "/". For
        // subPath "std" and a DLC file "a.png" the entry is "std/a.png", and a name found in both
        // sources appears once.
        Set<String> files = new HashSet<>();
        File decksFolder = new File(dlcDecksFolder, subPath);
        final String prefix;
        if (subPath.isEmpty()) {
            prefix = "";
        } else {
            if (subPath.endsWith("/")) {
                prefix = subPath;
            } else {
                prefix = subPath + "/";
            }
        }
        if (decksFolder.isDirectory()) {
            for (File f : decksFolder.listFiles()) {
                files.add(prefix + f.getName() + (f.isDirectory() ? "/" : ""));
            }
        }
        try {
            for (String s : baseResource.addPath("decks/"+subPath).list()) {
                files.add(prefix + s);
            }
        } catch (IOException ex) {
            // An error while listing the bundled assets also discards the DLC entries, and the
            // method returns null.
            files = null;
        }
        return files;
    }

    private void invalidateIfChanged() {
        // After a writer bumps the counter under the write lock, the next read through this
        // instance sees the mismatch and reloads from disk.
        if (changeId != currentChangeId) {
            invalidate();
            currentChangeId = changeId;
        }
    }

    @Override
    public Iterable<Deck<Card>> getAvailableDecks(Version maxVersion) {
        lock.readLock().lock();
        try {
            invalidateIfChanged();
            return super.getAvailableDecks(maxVersion);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Deck<Card> getDeck(String deckName) {
        lock.readLock().lock();
        try {
            invalidateIfChanged();
            return super.getDeck(deckName);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public AssetData getImage(String deckName, String imageName, int dpi) throws IOException {
        lock.readLock().lock();
        try {
            invalidateIfChanged();
            return super.getImage(deckName, imageName, dpi);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public DeckMetadata getMetadata(String deckName) {
        lock.readLock().lock();
        try {
            invalidateIfChanged();
            return super.getMetadata(deckName);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public AssetData getThumbnail(String deckName, int dpi) throws IOException {
        // Built-in decks are served from drawable resources without the lock or the cache.
        if (DeckDTO.BUILTIN_DECKS.indexOf(deckName) != -1) {
            String drawableName = DLCDeckProvider.drawableResourceName(deckName, "thumbnail", dpi);
            if (drawableName != null) {
                CardsApplication appContext = CardsApplication.get();
                // getIdentifier returns 0 when no drawable has this name, and openRawResource then
                // throws Resources.NotFoundException.
                int id = appContext.getResources().getIdentifier(drawableName, "drawable", appContext.getPackageName());
                AssetData asset = new AssetData();
                asset.density = dpi;
                // The MIME type is fixed to WebP for every bundled thumbnail.
                asset.mimeType = "image/webp";
                InputStream is = appContext.getResources().openRawResource(id);
                try {
                    asset.data = ByteStreams.toByteArray(is);
                } finally {
                    Closeables.closeQuietly(is);
                }
                return asset;
            }
        }
        lock.readLock().lock();
        try {
            invalidateIfChanged();
            return super.getThumbnail(deckName, dpi);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Writers hold this lock while they change deck files and while they call notifyChange.
     */
    static Lock getWriteLock() {
        return lock.writeLock();
    }

    static void notifyChange() {
        // The caller must hold the write lock, so no reader can take the read lock between the
        // file change and the counter bump.
        if (!lock.isWriteLockedByCurrentThread()) {
            throw new IllegalStateException();
        }
        changeId++;
    }
}
