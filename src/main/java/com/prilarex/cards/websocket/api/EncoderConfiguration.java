package com.prilarex.cards.websocket.api;

import java.util.List;

/**
 * Specialised class to hold configuration information specific to the websocket encoders and decoders being used
 * by a particular application layer.
 */
public class EncoderConfiguration
{
    /**
     * Static and shared by every encoder and decoder in the class loader; the last call to
     * setBoundPackages wins.
     */
    private static List<String> boundPackages;

    public static void setBoundPackages(List<String> packageNames) {
        boundPackages = packageNames;
    }

    /**
     * Package-private so only the encoders and decoders here read it.
     */
    static List<String> getBoundPackages() {
        return boundPackages;
    }
}
