/*
 * Constructing it reloads java.util.logging settings from LoggingConfig.properties, resolved
 * relative to this class.
 */
package com.prilarex.cards.app;

import java.io.IOException;
import java.util.logging.LogManager;

public class LoggingConfig {
    public LoggingConfig() throws IOException {
        LogManager.getLogManager().readConfiguration(LoggingConfig.class.getResourceAsStream("LoggingConfig.properties"));
    }
}
