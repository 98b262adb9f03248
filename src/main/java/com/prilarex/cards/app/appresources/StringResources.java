/*
 * Loads the AppResources bundle once, at class initialisation, and looks up strings by key; an
 * unknown key throws MissingResourceException.
 */
package com.prilarex.cards.app.appresources;

import java.util.ResourceBundle;

public class StringResources {
    public static final ResourceBundle bundle = ResourceBundle.getBundle("com/prilarex/cards/app/appresources/AppResources");

    public static String getString(String resId) {
        return bundle.getString(resId);
    }
}
