/*
 * Jetty web app context for Android: it serves the web app without extracting the WAR, discovers
 * its configuration, and keeps temporary files in the app's cache directory.
 */
package com.prilarex.cards.app.jettyandroid;

import android.content.Context;

import org.eclipse.jetty.webapp.WebAppContext;

public class AndroidWebAppContext extends WebAppContext {
    public AndroidWebAppContext(android.content.Context context) {
        super();
        setExtractWAR(false);
        setConfigurationDiscovered(true);
        setTempDirectory(context.getCacheDir());
    }

    @Override
    public void preConfigure() throws Exception {
        // Set before super.preConfigure, which creates a default class loader only when none is
        // set.
        setClassLoader(new AndroidWebAppClassLoader(this));
        super.preConfigure();
    }
}
