package com.prilarex.android.util.compat;

import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

public class URICompat {
    public static URI resolve(URI base, String relative) {
        // URI.create throws IllegalArgumentException when relative is not valid URI syntax.
        return resolve(base, URI.create(relative));
    }

    public static URI resolve(URI base, URI relative) {
        final URI uri;
        String basePath = base.getPath();
        final String relativePath = relative.getRawPath();
        if (Strings.isNullOrEmpty(basePath) && !Strings.isNullOrEmpty(relativePath)) {
            // Base has no path: resolve against its root ("/") instead.
            try {
                uri = new URI(base.getScheme(), base.getAuthority(), "/", null, null).resolve(relative);
            } catch (URISyntaxException ex) {
                throw new IllegalArgumentException(ex);
            }
        } else {
            uri = base.resolve(relativePath);
        }
        return uri;
    }
}
