/*
 * Holds server-wide settings read once from the ServerConfiguration.properties resource beside
 * this class, and remembers the last constructed subclass as the global instance. The static block
 * loads the properties when the class initialises, so a read failure makes the class unusable.
 * Getters read single keys on each call, adding defaults or parsing where needed, while subclasses
 * supply the server name and user store provider.
 */
package com.prilarex.cards.server;

import com.google.common.base.Strings;
import com.prilarex.cards.server.auth.AnonymousAuthProvider;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server configuration backed by the ServerConfiguration.properties resource. The most recently constructed
 * subclass instance is available through {@link #get()}.
 */
public abstract class ServerConfiguration implements Configuration
{
    /**
     * Overwritten by every constructor call; null until a subclass is constructed.
     */
    private static ServerConfiguration instance;
    private static final Properties serverConfigurationProperties;

    static
    {
        try
        {
            serverConfigurationProperties = new Properties();
            serverConfigurationProperties.load(ServerConfiguration.class.getResourceAsStream("ServerConfiguration.properties"));
        }
        catch (IOException e)
        {
            // Thrown during static initialisation, so the class itself fails to initialise.
            throw new RuntimeException("Unable to load server configuration properties.");
        }
    }

    /**
     * Protected constructor, registers the new instance as the one returned by {@link #get()}.
     */
    protected ServerConfiguration()
    {
        instance = this;
    }

    @Override
    public List<String> getAIPlayerNames() {
        // Only the whole value is trimmed, so spaces after commas stay in the names: Ann, Bob
        // gives Ann and " Bob".
        return Arrays.asList(serverConfigurationProperties.getProperty("aiPlayerNames").trim().split(","));
    }

    @Override
    public final Properties getProperties() {
        return serverConfigurationProperties;
    }

    /**
     * Obtain the single ServerConfiguration instance.
     * @return the ServerConfiguration instance.
     */
    public static ServerConfiguration get()
    {
        return instance;
    }


    public String getServerVersion()
    {
        return serverConfigurationProperties.getProperty("serverVersion");
    }

    public String getRecommendedClientVersion()
    {
        return serverConfigurationProperties.getProperty("recommendedClientVersion");
    }

    public Date getRecommendedClientEmbargoDate()
    {
        // Returns null when the key is absent, empty or not in yyyy-MM-dd form; parse failures are
        // only logged.
        String embargoDateString = serverConfigurationProperties.getProperty("recommendedClientEmbargoDate");
        if (!Strings.isNullOrEmpty(embargoDateString))
        {
            try
            {
                return new SimpleDateFormat("yyyy-MM-dd").parse(embargoDateString);
            }
            catch (ParseException ex)
            {
                Logger.getLogger(ServerConfiguration.class.getName()).log(Level.WARNING, "Unable to parse recommendedClientEmbargoDate", ex);
            }
        }
        return null;
    }

    public List<String> getAuthProviders()
    {
        String authProvidersString = serverConfigurationProperties.getProperty("authProviders");
        // Whitespace around each comma is removed, so " A , B " gives A and B; with the key absent
        // or empty, only the anonymous provider is used.
        return !Strings.isNullOrEmpty(authProvidersString) ? Arrays.asList(authProvidersString.trim().split("\\s*,\\s*")) :
                Arrays.asList(AnonymousAuthProvider.class.getName());
    }

    public abstract String getServerName();

    public abstract String getUserStoreProvider();
}
