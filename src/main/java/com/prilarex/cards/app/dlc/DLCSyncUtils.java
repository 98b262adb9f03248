/*
 * Installs and removes downloaded content folders on disk. unzipTransaction unpacks a zip stream
 * into "<name>.tmp" without holding the lock. Under the lock it then moves any current folder to
 * "<name>.backup" and renames the temp folder into place, putting the backup back if that rename
 * fails. Leftover temp or backup folders are deleted afterwards, and delete failures are only
 * logged. Entry names go through sanitizeFileName so that no entry lands outside the target
 * folder.
 */
package com.prilarex.cards.app.dlc;

import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class DLCSyncUtils {
    private static final String TMP_SUFFIX = ".tmp";
    private static final int BUFSZ = 4096;


    /**
     * gzipStream is read as a zip archive by unzipStream.
     */
    static void unzipTransaction(File dlcFolder, String name, InputStream gzipStream, Lock syncMutex) throws IOException {
        File tmpFolder = new File(dlcFolder, name + TMP_SUFFIX);
        File oldFolder = new File(dlcFolder, name);
        Set<File> filesToDelete = new HashSet<>();
        filesToDelete.add(tmpFolder);

        try {
            File backupFolder = null;
            // Unpacking happens before the lock is taken, so readers are blocked only for the
            // renames.
            unzipStream(gzipStream, tmpFolder);

            syncMutex.lock();
            try {
                if (oldFolder.exists()) {
                    backupFolder = new File(dlcFolder, name + ".backup");
                    if (!oldFolder.renameTo(backupFolder)) {
                        throw new IOException("Unable to create backup folder");
                    }
                }
                if (!tmpFolder.renameTo(oldFolder)) {
                    throw new IOException("Unable to complete DLC download");
                }
                // Once the new folder is in place, the temp folder no longer needs deleting, but
                // the backup holding the old contents does.
                filesToDelete.remove(tmpFolder);
                if (backupFolder != null) {
                    filesToDelete.add(backupFolder);
                }
            } finally {
                // The backup is missing from filesToDelete only when the second rename failed. In
                // that case the old folder is moved back into place.
                if (backupFolder != null && !filesToDelete.contains(backupFolder)) {
                    // the rename has failed. Get back the old asset, so the caller
                    // doesn't get surprised.
                    backupFolder.renameTo(oldFolder);
                }
                syncMutex.unlock();
            }
        } finally {
            // clean up the temp folder and any old folder
            for (File f : filesToDelete) {
                // Each folder is deleted on its own, so one failure does not stop the others.
                try {
                    deleteFolder(f);
                } catch (IOException ex) {
                    Logger.getLogger(DLCSyncService.class.getName())
                            .log(Level.WARNING, "Unable to delete old data", ex);
                }
            }
        }
    }

    /**
     * Writes every entry under tmpFolder and creates directories as needed. A file whose parent
     * folder cannot be created is skipped without error. Data is copied through a 4096-byte
     * buffer, and closeEntry runs for each entry even when writing fails.
     */
    static void unzipStream(InputStream is, File tmpFolder) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        try {
            byte[] buf = new byte[BUFSZ];
            while (true) {
                ZipEntry ze = zis.getNextEntry();
                if (ze == null)
                    break;
                try {
                    File zipEntryName = new File(ze.getName());
                    // does the name contain any relative path fragments which might enable us to read/write
                    // outside of tmpFolder
                    File outputFile = sanitizeFileName(tmpFolder, zipEntryName);
                    if (ze.isDirectory()) {
                        // mkdirs returns false for a directory that already exists, so the
                        // isDirectory check keeps that case from failing.
                        if (!outputFile.mkdirs() && !outputFile.isDirectory()) {
                            throw new IOException("Unable to create directory " + outputFile.getName());
                        }
                    } else {
                        File parentFolder = outputFile.getParentFile();
                        if (!parentFolder.mkdirs() && !parentFolder.isDirectory())
                            continue;
                        FileOutputStream fos = new FileOutputStream(outputFile);
                        try {
                            while (true) {
                                int read = zis.read(buf);
                                if (read == -1)
                                    break;
                                fos.write(buf, 0, read);
                            }
                        } finally {
                            fos.close();
                        }
                    }
                } finally {
                    zis.closeEntry();
                }
            }
        } finally {
            Closeables.closeQuietly(zis);
        }

    }

    /**
     * Resolves the entry name against parentFolder, canonicalizes it, and walks up its parents
     * until one equals parentFolder. Reaching the root without a match rejects the name. For
     * "a/../b.txt" the result is parentFolder/b.txt, and for "../x" no parent matches, so
     * IllegalArgumentException is thrown. The comparison uses parentFolder exactly as given, so it
     * can match only when parentFolder is already in canonical form.
     */
    static final File sanitizeFileName(File parentFolder, File unsafeName) throws IOException {
        if (unsafeName.isAbsolute()) {
            throw new IllegalArgumentException("Invalid filename:" + unsafeName);
        }
        // this will give us the absolute path of the unsafe filename, with any traversals normalised.
        File safeFile = new File(parentFolder, unsafeName.getPath()).getCanonicalFile();
        File parent = safeFile;
        while (true) {
            parent = parent.getParentFile();
            if (parent == null) {
                throw new IllegalArgumentException("Invalid filename:" + unsafeName);
            }
            if (parent.equals(parentFolder))
                break;
        }
        return safeFile;
    }

    /**
     * Deletes under the same lock that unzipTransaction uses, so a removal and an install never
     * interleave their renames and deletes.
     */
    static void deleteAsset(File folder, Lock syncMutex) throws IOException {
        syncMutex.lock();
        try {
            deleteFolder(folder);
        } finally {
            syncMutex.unlock();
        }
    }

    private static void deleteFolder(File folder) throws IOException {
        // Post-order visits children before their folder, so each directory is already empty when
        // it is deleted. The first failed delete stops the walk with an IOException.
        Iterable<File> deleteClosure = Files.fileTraverser().depthFirstPostOrder(folder);
        for (File f : deleteClosure) {
            Logger.getLogger(DLCSyncUtils.class.getName()).log(Level.INFO, "Deleting {0}", f.toString());
            if (!f.delete()) {
                throw new IOException("Unable to delete file " + f.toString());
            }
        }
    }
}
