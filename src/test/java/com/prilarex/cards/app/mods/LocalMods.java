/*
 * Test helpers for the app's local mods folder. They mount shared storage at a fixed folder under
 * target, clear the mods folder, and copy test mod folders from the class path into it. Because
 * Robolectric only records started services, runStartedServices runs them by hand. Call
 * emptyFolder before install, since install writes into the folder that emptyFolder creates.
 */
package com.prilarex.cards.app.mods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.utils.MoreFiles;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The test mods of src/test/resources/mods, put in the app's local mods folder. Shared storage is
 * mounted at one folder for the whole run, as on a device, since LocalModStore reads the folder once.
 */
class LocalMods
{
    static final String HIGH_CARD = "com.prilarex.test.highcard";
    static final String BROKEN = "com.prilarex.test.broken";
    /**
     * An absolute path, so the storage folder stays the same for every test in the run whatever
     * the working directory.
     */
    private static final Path STORAGE = Paths.get("target", "mods-test-storage").toAbsolutePath();
    /**
     * A static counter, so start ids keep rising, from 1, across all calls in the run.
     */
    private static int lastStartId;

    /** Mounts shared storage and empties the mods folder. */
    static File emptyFolder()
    {
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = CardsApplication.get().getLocalModsFolder();
        // Removes mods left by earlier tests, then recreates the folder empty.
        MoreFiles.recursiveRmDir(folder);
        folder.mkdirs();
        return folder;
    }

    /**
     * Runs the services started so far, as Android would: each service is created once and
     * handed its intents in order.
     */
    static void runStartedServices(Map<String, Service> running) throws ClassNotFoundException
    {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the queue of started-service intents that Robolectric records, stopping when it
        // returns null.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name)) {
                // Each class is created once and kept in the map, so later intents for it reach
                // the same instance, as on a device.
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
            }
            running.get(name).onStartCommand(intent, 0, ++lastStartId);
        }
    }

    static void install(String mod) throws IOException, URISyntaxException
    {
        // The mod must exist on the class path as a folder on disk; if it is missing, getResource
        // returns null and this line throws.
        Path source = Paths.get(LocalMods.class.getResource("/mods/" + mod).toURI());
        Path target = CardsApplication.get().getLocalModsFolder().toPath().resolve(mod);
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists the source folder first and each folder before its contents, so
            // every target folder is created before files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
