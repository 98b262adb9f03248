package com.prilarex.cards.app.jettyandroid.asset;

import android.content.res.AssetManager;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.URLResource;

public class AssetResource extends URLResource {

    private final AssetManager assetManager;
    /**
     * Shared by every resource made through addPath; it holds a "war" node once any line is read.
     */
    private DirEntry root;

    public AssetResource(AssetManager assetManager, URL url, URLConnection con) {
        this(assetManager, url, null, con);
    }

    private AssetResource(AssetManager assetManager, URL url, DirEntry root, URLConnection con) {
        super(url, con);
        this.assetManager = assetManager;
        if (!"asset".equals(url.getProtocol())) {
            throw new IllegalArgumentException("Invalid protocol");
        }
        // Only a top-level resource builds the tree. Reading stops at end of file or the first
        // empty line, and an IOException is logged, leaving the tree as far as it got.
        if (root == null) {
            this.root = new DirEntry("");
            try {
                InputStream inputStream = assetManager.open("war/WEB-INF/assets.list");
                Reader reader = new InputStreamReader(inputStream, Charsets.UTF_8);
                BufferedReader br = new BufferedReader(reader);
                try {
                    String line = br.readLine();
                    while (!Strings.isNullOrEmpty(line)) {
                        DirEntry dir = this.root.getEntry("war", true);
                        // Each line adds its path under "war": "css/main.css" gives
                        // war/css/main.css. A leading slash makes an empty first element that
                        // stops the walk, so "/x" adds nothing.
                        String[] pathElements = line.split("/");
                        for (String pathElement: pathElements) {
                            if (pathElement.isEmpty()) break;
                            dir = dir.getEntry(pathElement, true);
                        }
                        line = br.readLine();
                    }
                } finally {
                    br.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(AssetResource.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            this.root = root;
        }
    }

    @Override
    public String[] list() {
        String path = AssetURLConnection.getAssetPath(getURL());
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String[] pathElements = path.split("/");
        DirEntry entry = this.root;
        for (String pathElement: pathElements) {
            entry = entry.getEntry(pathElement, false);
            if (entry == null) return new String[]{};
        }
        return entry.list();
    }

    @Override
    public Resource addPath(String path) throws IOException, MalformedURLException {
        Resource r = null;

        if (path != null) {
            path = URIUtil.canonicalPath(path);
            AssetResource r2 = new AssetResource(assetManager, new URL(URIUtil.addPaths(_url.toExternalForm(), path)), root, null);
            r = r2;
        }
        return r;
    }

    private static class DirEntry {
        String mName;
        Map<String, DirEntry> mEntries;

        DirEntry(String name) {
            this.mName = name;
        }

        Map<String, DirEntry> entries() {
            if (mEntries == null) {
                mEntries = Maps.newHashMap();
            }
            return mEntries;
        }

        /**
         * Even a lookup without create allocates an empty map, which is why isDirectory also
         * checks emptiness.
         */
        DirEntry getEntry(String name, boolean create) {
            Map<String, DirEntry> entries = entries();
            DirEntry ent = entries.get(name);

            if (ent == null && create) {
                ent = new DirEntry(name);
                entries.put(ent.mName, ent);
            }
            return ent;
        }

        /**
         * Directories get a trailing "/", and order follows HashMap iteration. An entry without
         * children is listed as a file.
         */
        String[] list() {
            Map<String, DirEntry> entries = entries();
            String[] ret = new String[entries.size()];
            int i = 0;
            for (DirEntry ent: entries.values()) {
                ret[i++] = ent.mName + (ent.isDirectory() ? "/" : "");
            }
            return ret;
        }

        boolean isDirectory() {
            return mEntries != null && !mEntries.isEmpty();
        }
    }
}
