/*
 * Sets, once per loaded GlobalInit class, the packages that EncoderConfiguration binds for message
 * encoding. The method is synchronized and guarded by a flag, so concurrent or repeated calls
 * configure it only once.
 */
package com.prilarex.cards.server;

import com.prilarex.cards.websocket.api.EncoderConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

class GlobalInit {
    private static boolean isInitialized;
    private static final Logger logger = Logger.getLogger(GlobalInit.class.getName());

    public static synchronized void init(ClassLoader loader) {
        if (!isInitialized) {
            List<String> packages = Arrays.asList("com.prilarex.cards.rest.api",
                    "com.prilarex.cards.rest.api.actions",
                    "com.prilarex.cards.websocket.api");
            EncoderConfiguration.setBoundPackages(packages);
            isInitialized = true;
        }
    }
}
