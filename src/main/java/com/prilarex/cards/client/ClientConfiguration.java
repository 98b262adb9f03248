/*
 * Reads ClientConfiguration.properties from this class's package once, at class load, and serves
 * its clientVersion through one shared instance; CardsClient uses that version for its v parameter
 * and its server compatibility checks.
 */
package com.prilarex.cards.client;

import com.prilarex.utils.Version;

import java.io.IOException;
import java.util.Properties;

public class ClientConfiguration {
    private static final Properties clientConfigProperties = new Properties();
    private static final ClientConfiguration theInstance;

    static {
        try {
            clientConfigProperties.load(ClientConfiguration.class.getResourceAsStream("ClientConfiguration.properties"));
        } catch (IOException ex) {
            // An IOException aborts class initialisation, so every later use of the class fails.
            throw new RuntimeException(ex);
        }
        // Created after the load so the version field initialiser sees the loaded property.
        theInstance = new ClientConfiguration();
    }

    private final Version version = new Version(clientConfigProperties.getProperty("clientVersion"));

    public static ClientConfiguration get()
    {
        return theInstance;
    }

    public Version getVersion()
    {
        return version;
    }

    public int getClientMajorVersion() {
        return version.getMajor();
    }

    public int getClientMinorVersion() {
        return version.getMinor();
    }

    public int getClientPatchVersion() {
        return version.getPatch();
    }
}
