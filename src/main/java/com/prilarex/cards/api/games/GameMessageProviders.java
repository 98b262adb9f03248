/*
 * Static helpers that read request-style parameter maps and build redirect URIs under /jsp/.
 */
package com.prilarex.cards.api.games;

import com.google.common.base.MoreObjects;

import java.net.URI;
import java.util.Map;

public class GameMessageProviders {
    public static final String PARAM_ACTION = "action";
    public static int getAction(Map<String, String[]> parameters) {
        // A missing or empty action parameter falls back to "0", giving 0; only the first value
        // counts, and non-numeric text throws NumberFormatException.
        return Integer.valueOf(MoreObjects.firstNonNull(getParameter(parameters, PARAM_ACTION), "0"));
    }

    public static String getParameter(Map<String, String[]> parameters, String paramName) {
        String actionParam[] = parameters.get(paramName);
        return actionParam == null || actionParam.length == 0 ? null : actionParam[0];
    }

    public static URI redirectUriFromMessage(String relativeJspUrl) {
        return URI.create("/jsp/").resolve(relativeJspUrl);
    }
}
