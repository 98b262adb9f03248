/*
 * Base for stores that load Lua game mods from a directory per module. createGameProvider first
 * loads the mod's resource bundle through ModResourceControl, which reads a locale-specific
 * "resources" properties file from the module directory. It then builds a LuaJGameProvider whose
 * stream provider resolves every path under that same directory. Subclasses supply getInputStream,
 * getClassLoader and moduleDir, so scripts and bundles share one lookup. A LuaException while
 * loading is logged and yields an absent Optional.
 */
package com.prilarex.cards.server.modprovider;

import com.google.common.base.Optional;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public abstract class AbstractModStore implements InputStreamProvider, ModStore {

    private static final String BUNDLE_BASE_NAME = "resources";
    /**
     * Needs one or more letters, digits, underscores, hyphens or dots; for example, "my-mod.v2"
     * matches and "a/b" does not.
     */
    private static final Pattern VALID_MOD_NAME = Pattern.compile("^[a-zA-Z0-9_\\-.]+$");

    protected Optional<LuaJGameProvider> createGameProvider(final String modName, final String modPath, ResourceBundle resources) {
        Optional<LuaJGameProvider> gameProvider;
        try {
            gameProvider = Optional.of(new LuaJGameProvider(modName, new InputStreamProvider() {
                @Override
                public InputStream getInputStream(String path) {
                    // The Lua provider's paths are relative to the module; if moduleDir gives
                    // "mods/poker", then "main.lua" is read as "mods/poker/main.lua".
                    return AbstractModStore.this.getInputStream(moduleDir(modName) + "/" + path);
                }

                @Override
                public ClassLoader getClassLoader() {
                    return AbstractModStore.this.getClassLoader();
                }
            }, resources));
        } catch (LuaException e) {
            Logger.getLogger(WarModStore.class.getName()).log(Level.WARNING, "Unable to load module", e);
            // The LuaException is logged rather than rethrown, so a caller learns of the failure
            // only through the absent value.
            gameProvider = Optional.absent();
        }
        return gameProvider;
    }

    @Override
    public Optional<LuaJGameProvider> createGameProvider(String modName) {
        // The mod name is passed as the bundle base name, so newBundle receives it and uses it to
        // find the module directory. getBundle throws MissingResourceException if no candidate
        // locale yields a bundle.
        ResourceBundle resources = ResourceBundle.getBundle(modName, Locale.getDefault(), new ModResourceControl());
        return createGameProvider(modName, moduleDir(modName), resources);
    }

    protected abstract String moduleDir(String modName);

    public static boolean isValidModuleName(String modName) {
        return VALID_MOD_NAME.matcher(modName).matches();
    }

    /**
     * Declared as an inner class so it can reach the enclosing store's moduleDir and
     * getInputStream.
     */
    class ModResourceControl extends ResourceBundle.Control {
        public ModResourceControl() {
        }

        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader cl, boolean reload) throws IllegalAccessException, InstantiationException, IOException {
            if (baseName == null || locale == null || format == null) {
                throw new NullPointerException();
            } else {
                ResourceBundle bundle = null;
                // The file name is built from "resources", not from baseName; for example, locale
                // fr_FR gives "resources_fr_FR.properties" inside the mod's directory.
                String bundleName = toBundleName(BUNDLE_BASE_NAME, locale);
                if (bundleName == null) {
                    throw new NullPointerException();
                } else {
                    // Any format other than java.properties is rejected with
                    // IllegalArgumentException.
                    if ("java.properties".equals(format)) {
                        String resourceName = toResourceName(bundleName, "properties");
                        String propsPath = moduleDir(baseName) + "/" + resourceName;
                        InputStream is = getResourceAsStream(propsPath);
                        // A missing file returns a null bundle, which lets ResourceBundle try the
                        // next candidate locale.
                        if (is != null) {
                            try {
                                bundle = new PropertyResourceBundle(is);
                            } finally {
                                // The stream is closed whether parsing succeeds or throws.
                                Closeables.closeQuietly(is);
                            }
                        }
                    } else {
                        throw new IllegalArgumentException("Unsupported resource format");
                    }

                    return bundle;
                }
            }
        }

        /**
         * Wraps getResourceAsStream.
         * @param path source resource path
         * @return input stream extracted from this module store.
         */
        InputStream getResourceAsStream(String path) {
            return AbstractModStore.this.getInputStream(path);
        }
    }

}
