package com.prilarex.cards.app.jettyandroid.asset;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class AssetURLConnection extends URLConnection {
    private final AssetManager assetManager;

    AssetURLConnection(AssetManager assetManager, URL url) throws IOException {
        super(url);
        this.assetManager = assetManager;
    }

    @Override
    public void connect() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public InputStream getInputStream() throws IOException {
        String assetPath = getAssetPath(url);
        if (url.getPath().endsWith("/")) {
            return new ByteArrayInputStream(new byte[0]);
        } else {
            return assetManager.open(assetPath);
        }
    }

    /**
     * Strips leading slashes and collapses each "//" in one pass: "/war//css/a.css" becomes
     * "war/css/a.css".
     */
    static String getAssetPath(URL url) {
        String assetPath = url.getPath().replaceFirst("^/+", "");
        assetPath = assetPath.replaceAll("//", "/");
        return assetPath;
    }

    public String[] getSubPaths() throws IOException {
        String assetPath = getAssetPath(url);
        String[] list = assetManager.list(assetPath);
        return list;
    }
}
