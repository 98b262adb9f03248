/*
 * Builds the server configuration from servlet init parameters. serverName, serverVersion and
 * userStoreProvider are kept in fields, and every init parameter is also copied into
 * getProperties().
 */
package com.prilarex.cards.server;

import java.util.Enumeration;

import javax.servlet.ServletConfig;

public class JettyServerConfiguration extends ServerConfiguration {
    private final String serverName;

    private final String serverVersion;

    private final String userStoreProvider;

    public JettyServerConfiguration(ServletConfig config) {
        serverName = config.getInitParameter("serverName");
        serverVersion = config.getInitParameter("serverVersion");
        userStoreProvider = config.getInitParameter("userStoreProvider");

        // Each init parameter is copied, including the three read above, so they can also be read
        // through the properties.
        Enumeration<String> paramNames = config.getInitParameterNames();
        while(paramNames.hasMoreElements()) {
            String name = paramNames.nextElement();
            getProperties().put(name, config.getInitParameter(name));
        }
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public String getUserStoreProvider() {
        return userStoreProvider;
    }
}
