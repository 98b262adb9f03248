/*
 * Loads typefaces from the app's assets by family name and caches them through weak references, so
 * an unused typeface can be collected and is loaded again on its next request.
 */
package com.prilarex.android.util.typeface;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AssetTypefaceProvider implements TypefaceProvider {
    private static final String[] FONT_EXTENSIONS = {".ttf", ".otf"};
    private final AssetManager assetManager;

    private final Map<String, WeakReference<Typeface>> typefaces = new HashMap<>();

    public AssetTypefaceProvider(final Context context) {
        this.assetManager = context.getAssets();
    }

    @Override
    public Typeface getTypeface(final String familyName) {
        Typeface tf = null;
        if (familyName != null) {
            WeakReference<Typeface> wr = typefaces.get(familyName);
            tf = wr == null ? null : wr.get();
            if (tf == null) {
                // For family Body this tries fonts/Body.ttf, then fonts/Body.otf. createFromAsset
                // throws a RuntimeException for a missing asset, so the loop moves on; the first
                // file that loads is cached.
                for (String extension : FONT_EXTENSIONS) {
                    try {
                        tf = Typeface.createFromAsset(assetManager, String.format("fonts/%s%s", familyName, extension));
                        typefaces.put(familyName, new WeakReference<Typeface>(tf));
                        break;
                    } catch (RuntimeException e) {
                        continue;
                    }
                }
            }
        }
        // Null when familyName is null or neither file loads; failures are not cached, so each
        // later call retries both assets.
        return tf;
    }
}
