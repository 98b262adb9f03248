/*
 * Reads action parameters from a multi-valued map: getParam yields the first value, or the default
 * when absent or empty, and getName throws if no name exists.
 */
package com.prilarex.cards.api;

import java.util.List;
import java.util.Map;

public class CardActions {
    static public String getParam(Map<String, List<String>> params, String name, String defaultValue) {
        final List<String> values = params.get(name);
        return values == null || values.isEmpty() ? defaultValue : values.get(0);
    }
    static public String getName(Map<String, List<String>> params) {
        final String name = getParam(params, "name", null);
        if (name == null) {
            throw new IllegalArgumentException("Every action must have a name.");
        }
        return name;
    }
}
