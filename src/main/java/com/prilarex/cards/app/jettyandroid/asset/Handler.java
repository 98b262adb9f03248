package com.prilarex.cards.app.jettyandroid.asset;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.prilarex.cards.app.jettyandroid.JettyService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A handler for "asset://" URLs. Any assets under '/war' are made available at the URL "/war/...".
 *
 * This scheme is intended to make Android assets (e.g. game resources) available to Jetty, which still requires a
 * reference to a War file to run an embedded WebApp.
 *
 * Specify application context before use via a call to Handler.initialise
 */
public class Handler extends URLStreamHandler {
    private static AssetManager assetManager;
    private static boolean isInitialised = false;

    /**
     * Calling Handler.initialise will enable the handler system to process URLs beginning
     * with asset:///.  Call this method before attempting to use these URLs.
     * @param context the context supplying the assets and the class loader.
     */
    public static synchronized void initialise(Context context) {
        // Only the first call has any effect; the context from later calls is ignored.
        if (!isInitialised) {
            isInitialised = true;

            assetManager = context.getAssets();

            // Add our package name (separated by "|" if not empty) to java.protocol.handler.pkgs,
            // and set that system property.

            String pkgs = System.getProperty( "java.protocol.handler.pkgs" );
            String pkgName = JettyService.class.getPackage().getName();
            // Existing packages are kept, with this package added after a "|". This is how
            // java.net.URL finds the Handler class in a package's "asset" subpackage.
            if ( !Strings.isNullOrEmpty(pkgs) ) {
                pkgs = pkgs + '|' + pkgName;
            } else {
                pkgs = pkgName;
            }
            System.setProperty( "java.protocol.handler.pkgs", pkgs );

            // Create an asset URL once so the handler is resolved with the app's class loader.
            ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
            // Constructing an asset URL once, with the app class loader as the thread's context
            // loader, is what lets the handler be found. The previous loader is always restored.
            Thread.currentThread().setContextClassLoader(context.getClassLoader());
            try {
                new URL("asset:///war/WEB-INF");
            } catch (MalformedURLException e) {
                throw Throwables.propagate(e);
            } finally {
                Thread.currentThread().setContextClassLoader(oldLoader);
            }
        }
    }

    private static synchronized AssetManager getAssetManager() {
        return assetManager;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Any URL opened before initialise fails here with an IOException.
        AssetManager am = getAssetManager();
        if (am == null) {
            throw new IOException("Asset Manager not configured,");
        }
        return new AssetURLConnection(am, url);
    }
}
