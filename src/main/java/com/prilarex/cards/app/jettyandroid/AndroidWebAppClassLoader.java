package com.prilarex.cards.app.jettyandroid;

import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;

import java.io.IOException;

/**
 * The web app's class loader on Android: the server's classes are in the app itself, not in the
 * war's WEB-INF/classes or WEB-INF/lib, so every class comes from the app's own class loader.
 */
class AndroidWebAppClassLoader extends WebAppClassLoader {
    AndroidWebAppClassLoader(WebAppContext context) throws IOException {
        super(AndroidWebAppClassLoader.class.getClassLoader(), context);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return getParent().loadClass(name);
    }
}
