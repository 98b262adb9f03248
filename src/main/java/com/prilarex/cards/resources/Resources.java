/*
 * Gives static access to one resource bundle, loaded once when the class initialises, and fills
 * each string in as a MessageFormat pattern.
 */
package com.prilarex.cards.resources;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Localised strings of the engine and the built-in games, read from Resources.properties beside
 * this class.
 */
public class Resources {
    /**
     * Loaded for the default locale when the class initialises. A missing bundle makes that
     * initialisation fail.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("com/prilarex/cards/resources/Resources");

    /**
     * Every string is a MessageFormat pattern, filled with args. Throws MissingResourceException
     * when key is not in the bundle.
     */
    public static String getString(String key, Object... args) {
        // Because MessageFormat treats single quotes as escapes, an apostrophe in a bundle string
        // must be written twice.
        return MessageFormat.format(bundle.getString(key), args);
    }
}
