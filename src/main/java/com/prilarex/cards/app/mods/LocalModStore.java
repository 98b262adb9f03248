/*
 * Keeps game mods as subfolders of the local mods folder, each recognised by its
 * manifest.properties file. Listing mods, reading a manifest and creating a game provider take the
 * read side of one static read-write lock. Deploying the bundled sample mod and removing a mod
 * take the write side, so no reader sees a mod half copied or half deleted. Each operation first
 * checks that the folder is readable or writable, and otherwise returns an empty result or throws
 * an IOException.
 */
package com.prilarex.cards.app.mods;

import android.content.res.AssetManager;
import android.media.MediaScannerConnection;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.server.modprovider.AbstractModStore;
import com.prilarex.cards.server.modprovider.LuaJGameProvider;
import com.prilarex.utils.MoreFiles;
import com.prilarex.utils.serviceregistry.ServiceRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalModStore extends AbstractModStore {
    private static final String EXTERNAL_STORAGE_NOT_MOUNTED = "External storage not mounted";
    /**
     * Resolved once when the class loads, so the application object must already exist at that
     * point, and every instance shares this folder.
     */
    private static final File modsFolder = CardsApplication.get().getLocalModsFolder();
    /**
     * Shared by all instances. A thread holding the write lock of a ReentrantReadWriteLock may
     * also take its read lock, which deploySampleMod relies on when it calls getModsImpl.
     */
    private static final ReadWriteLock lock = new ReentrantReadWriteLock();
    private static final String MANIFEST_FILE = "manifest.properties";
    private static final String SAMPLE_MOD_NAME = "com.prilarex.sample";
    /**
     * Asset folder the sample is copied from; the copy is installed under SAMPLE_MOD_NAME, which
     * is a different folder name.
     */
    private static final String SAMPLE_MOD_ASSET_PATH = "war/WEB-INF/mods/com.prilarex.briscola";
    private static final String EXTERNAL_STORAGE_NOT_WRITABLE = "External storage not writable.";

    /**
     * Each new instance registers itself as the LocalModStore service.
     */
    public LocalModStore() {
        ServiceRegistry.get().registerService(LocalModStore.class, this);
    }

    @Override
    public Iterable<String> getMods() {
        return getModsImpl();
    }

    /**
     * The path is opened as given, not resolved against the mods folder. A file that cannot be
     * opened is logged and yields null; the caller owns any returned stream and must close it.
     */
    @Override
    public InputStream getInputStream(String path) {
        InputStream is = null;
        try {
            File targetFile = new File(path);
            is = new FileInputStream(targetFile);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(LocalModStore.class.getName()).log(Level.WARNING, "Unable to locate module", ex);
        }
        return is;
    }

    @Override
    public ClassLoader getClassLoader() {
        return CardsApplication.get().getClassLoader();
    }

    @Override
    protected String moduleDir(String modName) {
        return new File(modsFolder, modName).getPath();
    }

    /**
     * Returns absent without locking when the folder cannot be read. Otherwise it builds the
     * provider under the read lock, so a concurrent deploy or removal cannot change the mod's
     * files meanwhile.
     */
    @Override
    public Optional<LuaJGameProvider> createGameProvider(String modName) {
        Optional<LuaJGameProvider> provider;
        if (!CardsApplication.get().isLocalModsFolderReadable()) {
            provider = Optional.absent();
        } else {
            lock.readLock().lock();
            try {
                provider = super.createGameProvider(modName);
            } finally {
                lock.readLock().unlock();
            }
        }
        return provider;
    }

    /**
     * A manifest line "title=Hearts" gives ModInfo(modName, "Hearts"), and a manifest without a
     * title gives "Untitled mod". A missing manifest surfaces as a FileNotFoundException, which is
     * an IOException.
     */
    ModInfo getModInfo(String modName) throws IOException {
        if (!CardsApplication.get().isLocalModsFolderReadable()) {
            throw new IOException(EXTERNAL_STORAGE_NOT_MOUNTED);
        }
        lock.readLock().lock();
        try {
            Properties props = new Properties();
            FileInputStream fis = new FileInputStream(new File(moduleDir(modName), MANIFEST_FILE));
            try {
                props.load(fis);
                String name = props.getProperty("title", "Untitled mod");
                return new ModInfo(modName, name);
            } finally {
                Closeables.closeQuietly(fis);
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Lists the names of subfolders that contain manifest.properties and pass isValidModuleName. A
     * subfolder without a manifest is ignored silently, while one with an invalid name is skipped
     * and announced by a toast on every listing. Returns an empty list when the folder is
     * unreadable, missing or not a directory.
     */
    private static Iterable<String> getModsImpl() {
        List<String> mods;
        if (!CardsApplication.get().isLocalModsFolderReadable()) {
            mods = Collections.emptyList();
        } else {
            lock.readLock().lock();
            ImmutableList.Builder<String> modNames = new ImmutableList.Builder<>();
            try {
                if (modsFolder.exists() && modsFolder.isDirectory()) {
                    File[] filelist = modsFolder.listFiles();
                    if (filelist != null) {
                        for (File subfolder : filelist) {
                            if (subfolder.isDirectory()) {
                                // check manifest file exists
                                File manifestFile = new File(subfolder, MANIFEST_FILE);
                                if (manifestFile.isFile()) {
                                    String modName = subfolder.getName();
                                    if (isValidModuleName(modName)) {
                                        modNames.add(modName);
                                    } else {
                                        new Toaster().toast(CardsApplication.get(), String.format("Invalid mod name %s", modName));
                                    }
                                }
                            }
                        }
                    }
                }
                mods = modNames.build();
            } finally {
                lock.readLock().unlock();
            }
        }
        return mods;
    }

    /**
     * Installs the sample only when getModsImpl does not already list a mod with its name, so
     * repeated calls leave an installed copy alone.
     */
    void deploySampleMod() throws IOException {
        if (!CardsApplication.get().isLocalModsFolderWritable()) {
            throw new IOException(EXTERNAL_STORAGE_NOT_WRITABLE);
        } else {
            lock.writeLock().lock();
            try {
                if (!Iterables.tryFind(getModsImpl(), Predicates.equalTo(SAMPLE_MOD_NAME)).isPresent()) {
                    AssetManager assets = CardsApplication.get().getAssets();
                    String[] fileList = assets.list(SAMPLE_MOD_ASSET_PATH);
                    File targetFolder = new File(modsFolder, SAMPLE_MOD_NAME);
                    // Proceeds when the target path already exists or mkdirs can create it;
                    // otherwise fails.
                    if (targetFolder.exists() || targetFolder.isDirectory() || targetFolder.mkdirs()) {
                        List<String> filesToScan = new ArrayList<>();
                        for (String filePath : fileList) {
                            copyFile(assets, SAMPLE_MOD_ASSET_PATH, targetFolder, filePath, filesToScan);
                        }
                        // Runs after copying because it edits the copied resources.properties; if
                        // the sample lacks that file, opening it throws FileNotFoundException.
                        patchModFiles(targetFolder);
                        // Passes every copied file path to the media scanner, with no MIME types
                        // and no completion callback, so the new files get indexed.
                        MediaScannerConnection.scanFile(CardsApplication.getContext(), filesToScan.toArray(new String[filesToScan.size()]), null, null);
                    } else {
                        throw new IOException("Cannot create directory");
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Deletes the mod's folder and everything in it under the write lock, and throws when
     * recursiveRmDir reports failure.
     */
    void removeMod(String modName) throws IOException {
        if (!CardsApplication.get().isLocalModsFolderWritable()) {
            throw new IOException(EXTERNAL_STORAGE_NOT_WRITABLE);
        } else {
            lock.writeLock().lock();
            try {
                File modFolder = new File(modsFolder, modName);
                if (!MoreFiles.recursiveRmDir(modFolder)) {
                    throw new IOException("Unable to delete folder");
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Reads resources.properties as UTF-8 and rewrites the value of each game_provider.title line.
     * Because . does not match line breaks, "game_provider.title=Old" becomes
     * "game_provider.title=Sample Mod (Briscola)" and the following lines stay untouched.
     */
    private void patchModFiles(File targetFolder) throws IOException {
        File resourceFile = new File(targetFolder, "resources.properties");
        String resources;
        FileInputStream is = new FileInputStream(resourceFile);
        try {
            resources = new String(ByteStreams.toByteArray(is), Charsets.UTF_8);
        } finally {
            Closeables.closeQuietly(is);
        }
        resources = resources.replaceAll("(game_provider\\.title)=(.*)", "$1=Sample Mod (Briscola)");
        FileOutputStream os = new FileOutputStream(resourceFile);
        try {
            os.write(resources.getBytes(Charsets.UTF_8));
            os.flush();
        } finally {
            // Passing true logs and swallows an IOException from close, while a failed write still
            // propagates.
            Closeables.close(os, true);
        }
    }

    /**
     * An entry that opens as a stream is copied as a file and its path recorded. Any other entry
     * is treated as a directory: it is created, and each child is copied with the longer asset
     * path as the new base. For example, base "m" with entry "img" copies "m/img/a" to
     * targetFolder/img/a.
     */
    private void copyFile(AssetManager assets, String base, File targetFolder, String filePath, List<String> fileCollector) throws IOException {
        File targetFile = new File(targetFolder, filePath);
        String assetPath = base + "/" + filePath;
        InputStream is = null;
        try {
            is = assets.open(assetPath);
        } catch (FileNotFoundException e) {
            // if we can't open it, assume it's a folder.
        }
        if (is != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(targetFile);
                byte[] buf = new byte[4096];
                int bytesRead;
                // read returns -1 at end of stream, and only the bytes actually read are written.
                while ((bytesRead = is.read(buf)) != -1) {
                    fos.write(buf, 0, bytesRead);
                }
                fos.close();
            } finally {
                Closeables.close(fos, true);
                Closeables.closeQuietly(is);
            }
            fileCollector.add(targetFile.getPath());
        } else {
            String[] fileList = assets.list(assetPath);
            // && binds tighter than ||, so an existing directory is reused; otherwise mkdirs must
            // create it.
            if (targetFile.exists() && targetFile.isDirectory() || targetFile.mkdirs()) {
                if (fileList != null) {
                    for (String subFilePath : fileList) {
                        copyFile(assets, assetPath, targetFile, subFilePath, fileCollector);
                    }
                }
            } else {
                throw new IOException("Unable to create directory " + targetFile.getPath());
            }
        }
    }
}
