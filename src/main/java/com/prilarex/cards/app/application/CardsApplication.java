/*
 * Application object that sets up process-wide state when the app starts and gives other code
 * static access to it. onCreate runs in a fixed order: it reads the logging configuration, applies
 * per-package log levels from shared preferences, and publishes the static instance and context.
 * It then installs the uncaught-exception handler and analytics, installs a 20 MiB HTTP response
 * cache, and registers services in the ServiceRegistry. Last, uiSpecificInit registers a local
 * broadcast receiver that starts a DLC sync when in-app purchase events arrive. The class also
 * manages a reference-counted Wi-Fi lock and builds the storage paths for DLC, mods and saves.
 */
package com.prilarex.cards.app.application;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.FacebookSdk;
import com.prilarex.android.util.typeface.AssetTypefaceProvider;
import com.prilarex.android.util.typeface.TypefaceProvider;
import com.prilarex.cards.app.ClientService;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.analytics.GoogleAnalyticsImpl;
import com.prilarex.cards.app.dlc.DLCSyncService;
import com.prilarex.cards.app.gameplay.Paints;
import com.prilarex.cards.app.jettyandroid.asset.Handler;
import com.prilarex.cards.app.resteasy.RestEasyContextFixup;
import com.prilarex.cards.app.saveprovider.FileSaveProvider;
import com.prilarex.cards.server.ContextFixup;
import com.prilarex.cards.server.DLCAssetProviderFactory;
import com.prilarex.cards.server.SaveGameProvider;
import com.prilarex.cards.server.iap.ServerIAPService;
import com.prilarex.utils.analytics.Analytics;
import com.prilarex.utils.serviceregistry.ServiceRegistry;
import com.prilarex.xml.bind.api.XmlBindException;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

public class CardsApplication extends MultiDexApplication {
    public static final String LICENSING_PUBLIC_KEY = "YOUR_LICENSING_PUBLIC_KEY";
    private static final String MINI_CARDS__MODS_DIRECTORY = "DorvoLia Mods";

    /**
     * Static so that getContext and get work from anywhere; both stay null until onCreate calls
     * setInstanceAndContext.
     */
    @SuppressLint("StaticFieldLeak")
    private static CardsApplication instance;
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    /**
     * Null until setInstanceAndContext creates it, so getAnalytics returns null before onCreate.
     */
    private static GoogleAnalyticsImpl analytics;
    private static final Logger log = Logger.getLogger(CardsApplication.class.getName());
    private LocalBroadcastManager broadcastManager;
    /**
     * Created on first use by acquireHighPerfLock and set back to null by releaseHighPerfLock once
     * nothing holds it.
     */
    private WifiManager.WifiLock wifiHighPerfLock;

    /**
     * Kept in fields because LogManager holds loggers only weakly, so a level set on an
     * unreferenced logger could be lost; configureLogging also sets these fields' levels again.
     */
    private Logger comPrilarexLogger;
    private Logger comPrilarexUtilAndroidP2PLogger;
    private Logger comPrilarexCardsAppServerBrowserLogger;
    private Logger comPrilarexCardsAppJettyandroidJULRequestLogLogger;
    private Logger javaxJmdnsLogger;

    public static Context getContext() {
        return context;
    }

    public static Analytics getAnalytics() {
        return analytics;
    }

    public static CardsApplication get() {
        return instance;
    }

    public static void flushHttpCache() {
        // Writes buffered entries of the cache installed in onCreate out to the filesystem.
        HttpResponseCache.getInstalled().flush();
    }

    private static void setInstanceAndContext(CardsApplication app) {
        instance = app;
        CardsApplication.context = app.getApplicationContext();
        try {
            // Called only to force the client singleton to initialise; a failure is logged and
            // startup carries on.
            ClientService.get();
        } catch (ParserConfigurationException | XmlBindException e1) {
            log.log(Level.SEVERE, "Unable to initialise client.", e1);
        }

        // Log uncaught exceptions, then hand them on to the previously installed handler.
        final Thread.UncaughtExceptionHandler osUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                log.log(Level.SEVERE, "Logging uncaught exception in thread {0}", t);
                log.log(Level.SEVERE, "Exception:", e);
                // With no earlier handler the exception is only logged.
                if(osUncaughtExceptionHandler != null) {
                    osUncaughtExceptionHandler.uncaughtException(t, e);
                }
            }
        });

        analytics = new GoogleAnalyticsImpl();
        analytics.init();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before readConfiguration, which then builds the configuration by
        // instantiating this class.
        System.setProperty("java.util.logging.config.class", "com.prilarex.cards.app.LoggingConfig");
        Handler.initialise(this);
        try {
            LogManager.getLogManager().readConfiguration();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Looked up only after readConfiguration and before configureLogging, which dereferences
        // these fields.
        comPrilarexLogger = Logger.getLogger("com.prilarex");
        comPrilarexUtilAndroidP2PLogger = Logger.getLogger("com.prilarex.util.android.p2p");
        comPrilarexCardsAppServerBrowserLogger = Logger.getLogger("com.prilarex.cards.app.serverbrowser");
        comPrilarexCardsAppJettyandroidJULRequestLogLogger = Logger.getLogger("com.prilarex.cards.app.jettyandroid.JULRequestLog");
        javaxJmdnsLogger = Logger.getLogger("javax.jmdns");

        // Preference-based levels override whatever the configuration class set.
        configureLogging();

        setInstanceAndContext(this);

        File httpCacheDir = new File(CardsApplication.this.getCacheDir(), "httpcache");
        // 20 * 1024 * 1024 = 20,971,520 bytes; if install fails only a warning is logged and the
        // app runs without a cache.
        long httpCacheSize = 20 * 1024 * 1024;
        try {
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (IOException ex) {
            log.log(Level.WARNING, "Unable to install HTTP Cache", ex);
        }

        ServiceRegistry serviceRegistry = ServiceRegistry.get();
        // DLC providers are registered as a ServiceLoader-backed supplier using the app class
        // loader, while the other services are registered as ready-made instances.
        serviceRegistry.registerService(DLCAssetProviderFactory.class, ServiceRegistry.serviceLoaderSupplier(DLCAssetProviderFactory.class, getClassLoader()));
        serviceRegistry.registerService(TypefaceProvider.class, new AssetTypefaceProvider(this));
        serviceRegistry.registerService(ContextFixup.class, new RestEasyContextFixup());
        serviceRegistry.registerService(SaveGameProvider.class, new FileSaveProvider());

        // Must be assigned before uiSpecificInit, which registers the receiver on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        uiSpecificInit();
    }

    private void uiSpecificInit() {
        FacebookSdk.sdkInitialize(this);

        Paints.initialize(getResources());

        ServiceRegistry.get().registerService(
                ServerIAPService.class,
                ServiceRegistry.serviceLoaderSupplier(ServerIAPService.class, getClassLoader()));

        // Both actions are checked again in onReceive.
        IntentFilter intentFilter = new IntentFilter("com.prilarex.android.iap.google.registerPurchase.response");
        intentFilter.addAction("com.prilarex.android.iap.google.skusRefreshed");
        broadcastManager.registerReceiver(refreshDLC, intentFilter);
    }

    // Re-syncs DLC after a successful purchase registration or a SKU refresh.
    private final BroadcastReceiver refreshDLC = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A purchase response triggers a sync only when its boolean "responseCode" extra is
            // true, and that extra is read as false if absent; a SKU refresh always triggers one.
            if(("com.prilarex.android.iap.google.registerPurchase.response".equals(intent.getAction()) && intent.getBooleanExtra("responseCode", false))
                    || "com.prilarex.android.iap.google.skusRefreshed".equals(intent.getAction())) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The server root URI is carried across as a string into an Android Uri, which
                // becomes the data of the service intent.
                Uri appServerUri = Uri.parse(Prefs.getDefaultRemoteServerAppRootURI(prefs).toString());
                Intent syncDLCRequest = new Intent(CardsApplication.this, DLCSyncService.class).setAction("com.prilarex.cards.app.dlc.syncDLC").setData(appServerUri);
                startService(syncDLCRequest);
            }
        }
    };

    /**
     * Reference counted, so each call must be matched by one releaseHighPerfLock; for example,
     * after two acquires and one release the lock is still held. The lock type is read from
     * preferences only when a new lock is created.
     */
    public void acquireHighPerfLock() {
        if(wifiHighPerfLock == null) {
            int lockType = Prefs.getWifiLockMode(PreferenceManager.getDefaultSharedPreferences(this));
            wifiHighPerfLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).
                    createWifiLock(lockType, "DorvoLia Wifi Lock");
            wifiHighPerfLock.setReferenceCounted(true);
            log.log(Level.INFO, "Wifi lock created");
        }
        wifiHighPerfLock.acquire();
        log.log(Level.INFO, "Wifi lock acquired");
    }

    public void releaseHighPerfLock() {
        if(wifiHighPerfLock == null) {
            // A release with no lock is logged and otherwise ignored.
            log.log(Level.SEVERE, "Attempted to release wifi lock when not held.");
        } else {
            wifiHighPerfLock.release();
            log.log(Level.INFO, "Wifi lock released.");
            // The lock is dropped only once the count reaches zero, so the next acquire builds a
            // new lock with the current preference mode.
            if(!wifiHighPerfLock.isHeld()) {
                wifiHighPerfLock = null;
                log.log(Level.INFO, "Wifi lock deleted.");
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        log.log(Level.INFO, "onTrimMemory({0})", level);
        super.onTrimMemory(level);
    }

    public File getDlcFolder() {
        return new File(getExternalFilesDir(null), "dlc");
    }

    public File getLocalModsFolder() {
        // Both branches resolve to the Documents folder of shared external storage;
        // DIRECTORY_DOCUMENTS exists only from API 19, so older devices build the path by hand.
        if (Build.VERSION.SDK_INT >= 19) {
            return getLocalModsFolder19();
        } else {
            File rootDir = Environment.getExternalStorageDirectory();
            File docsDir = new File(rootDir, "Documents");
            return new File(docsDir, MINI_CARDS__MODS_DIRECTORY);
        }
    }

    /**
     * Reached only through the SDK check in getLocalModsFolder.
     */
    @TargetApi(19)
    private File getLocalModsFolder19() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), MINI_CARDS__MODS_DIRECTORY);
    }

    public File getSaveGameDir() {
        // Uses internal cache storage, unlike getPausedGamesFolder, which sits in app-specific
        // external storage.
        return getCacheDir();
    }

    public boolean isLocalModsFolderWritable() {
        // Writable requires a read-write mount, while isLocalModsFolderReadable also accepts a
        // read-only mount.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean isLocalModsFolderReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(
                state);
    }

    public File getPausedGamesFolder() {
        return new File(getExternalFilesDir(null), "saves");
    }

    /**
     * Each level comes from its own preference key and defaults to INFO; Level.parse accepts names
     * such as "FINE" or integer strings and throws IllegalArgumentException for anything else.
     * Works only after onCreate has assigned the logger fields.
     */
    public void configureLogging() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String comPrilarexLogLevel = prefs.getString("log_level", "INFO");
        comPrilarexLogger.setLevel(Level.parse(comPrilarexLogLevel));
        String comPrilarexUtilAndroidP2PLogLevel = prefs.getString("p2p_log_level", "INFO");
        comPrilarexUtilAndroidP2PLogger.setLevel(Level.parse(comPrilarexUtilAndroidP2PLogLevel));
        String comPrilarexCardsAppServerBrowserLogLevel = prefs.getString("serverbrowser_log_level", "INFO");
        comPrilarexCardsAppServerBrowserLogger.setLevel(Level.parse(comPrilarexCardsAppServerBrowserLogLevel));
        String comPrilarexCardsAppJettyandroidJULRequestLogLogLevel = prefs.getString("request_log_level", "INFO");
        comPrilarexCardsAppJettyandroidJULRequestLogLogger.setLevel(Level.parse(comPrilarexCardsAppJettyandroidJULRequestLogLogLevel));
        String javaxJmdnsLogLevel = prefs.getString("jmdns_log_level", "INFO");
        javaxJmdnsLogger.setLevel(Level.parse(javaxJmdnsLogLevel));
    }
}
