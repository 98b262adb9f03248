/*
 * Supplies AI player names and raw server properties; PROP_SERVLET_CONTEXT_PATH is a property key.
 */
package com.prilarex.cards.server;

import java.util.List;
import java.util.Properties;

public interface Configuration {
    String PROP_SERVLET_CONTEXT_PATH = "servletContextPath";

    List<String> getAIPlayerNames();
    Properties getProperties();
}
