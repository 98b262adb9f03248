/*
 * Serves downloadable assets kept on disk, with one subfolder per asset under a prefix folder
 * inside the application's DLC folder. getAssets walks that folder and passes each eligible
 * subfolder name to getAsset. getAsset turns the folder's info.properties into a DTO through the
 * factory and adds the densities found in its file names. getResourceAsStream opens single files
 * for callers. One static read-write lock is shared by every instance: the three read methods hold
 * its read side, and whoever changes the folders takes the write side from getWriteLock.
 */
package com.prilarex.cards.app.dlc;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.rest.api.AssetDTO;
import com.prilarex.cards.server.AbstractAssetService;
import com.prilarex.cards.server.DLCAssetProvider;
import com.prilarex.cards.server.HasEntityTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FilesystemDLCAssetProvider<T extends AssetDTO & HasEntityTag> implements DLCAssetProvider<T> {
    private final AssetDTOFactory<T> factory;
    private final String prefix;
    /**
     * The prefix with at most one leading slash removed, e.g. "/cards" becomes "cards".
     */
    private final String relativePrefix;
    /**
     * Resolved once in the constructor, so this instance keeps the DLC folder that
     * CardsApplication reported at construction time.
     */
    private final File parentFolder;
    // one and only
    private final static ReadWriteLock lock = new ReentrantReadWriteLock();

    public FilesystemDLCAssetProvider(AssetDTOFactory<T> factory, String prefix) {
        this.factory = factory;
        this.prefix = prefix;
        this.relativePrefix = prefix.startsWith("/") ? prefix.substring(1): prefix;
        this.parentFolder = new File(CardsApplication.get().getDlcFolder(), this.relativePrefix);
    }

    @Override
    public Iterable<T> getAssets() {
        List<T> assets = new ArrayList<T>();
        lock.readLock().lock();
        try {
            File[] dirEntries = parentFolder.listFiles();
            // listFiles returns null when the folder is missing or is not a directory, and the
            // result is then an empty list.
            if (dirEntries != null) {
                for (File subdir : dirEntries) {
                    if (subdir.isDirectory()) {
                        // Folders ending in .tmp or .backup never appear as assets. A folder that
                        // getAsset cannot load, because it has no readable info.properties or hits
                        // a read error, is left out too.
                        if (!subdir.getName().endsWith(".tmp")
                                && !subdir.getName().endsWith(".backup")) {
                            // getAsset takes the read lock again; the read side of a
                            // ReentrantReadWriteLock is reentrant, so this nested acquire on the
                            // same thread does not block.
                            T asset = getAsset(subdir.getName());
                            if (asset != null) {
                                assets.add(asset);
                            }
                        }
                    }
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        return assets;
    }

    @Override
    public T getAsset(String assetId) {
        lock.readLock().lock();
        try {
            // Any id with a ".." segment, e.g. "x/../y", gets null without touching the disk.
            if (!isContainedPath(assetId)) {
                return null;
            }
            File assetFolder = new File(parentFolder, assetId);
            File infoFile = new File(assetFolder, "info.properties");
            // Without a readable info.properties the folder is not treated as an asset, and
            // control falls through to the final return null.
            if (infoFile.exists() && infoFile.canRead()) {
                Properties props = new Properties();
                try {
                    // Wrapping the stream in a UTF-8 Reader makes Properties.load decode UTF-8
                    // instead of the ISO-8859-1 it uses for a raw InputStream.
                    InputStreamReader reader = new InputStreamReader(new FileInputStream(infoFile), Charsets.UTF_8);
                    try {
                        props.load(reader);
                        T dto = factory.createDTO(props, assetId);

                        ImmutableList.Builder<Integer> dpis = ImmutableList.builder();
                        // Every file name in the asset folder is offered to dpiFromAssetFilename,
                        // and names it maps to null are ignored. Densities keep listing order, and
                        // duplicates are kept.
                        for (File f : assetFolder.listFiles()) {
                            String fName = f.getName();
                            Integer dpi = AbstractAssetService.dpiFromAssetFilename(fName);
                            if (dpi != null) {
                                dpis.add(dpi);
                            }
                        }
                        dto.setAvailableDensities(dpis.build());
                        return dto;
                    } finally {
                        // Closes the reader before the DTO is returned or an IOException reaches
                        // the catch below.
                        reader.close();
                    }
                } catch (IOException e) {
                    // An IOException while reading is logged as a warning, and the asset is
                    // treated as absent.
                    Logger.getLogger(FilesystemDLCAssetProvider.class.getName()).log(Level.WARNING, "Unable to read info.properties", e);
                    return null;
                }
            }
        } finally {
            lock.readLock().unlock();
        }

        return null;
    }

    @Override
    public InputStream getResourceAsStream(String resourcePath) {
        lock.readLock().lock();
        try {
            String relativePath;
            // Only one leading slash is stripped. The path is then resolved against the DLC folder
            // itself, not parentFolder, so it must include the prefix folder, e.g.
            // "/cards/a/b.png" opens DLC folder/cards/a/b.png.
            if (resourcePath.startsWith("/")) {
                relativePath = resourcePath.substring(1);
            } else {
                relativePath = resourcePath;
            }
            if (!isContainedPath(relativePath)) {
                return null;
            }
            File fileToRead = new File(CardsApplication.get().getDlcFolder(), relativePath);
            try {
                // The caller owns the returned stream and must close it. The read lock is released
                // on return, so reading from the stream happens outside the lock.
                return new FileInputStream(fileToRead);
            } catch (FileNotFoundException e) {
                // pass
            }
            // A missing or unopenable file gives null, just as a rejected path does.
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Lock getWriteLock() {
        // Because the lock is static, holding this write lock blocks the read methods of every
        // provider, whatever its type or prefix.
        return lock.writeLock();
    }

    private static boolean isContainedPath(String relativePath) {
        // Splits on both '/' and '\' and rejects only an exact ".." segment: "a/../b" and "a\..\b"
        // fail, while "a..b" and "..." pass.
        for (String segment : relativePath.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
