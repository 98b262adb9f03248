/*
 * Turns a servlet request or response into a forwardable counterpart, which callers use instead of
 * the original.
 */
package com.prilarex.cards.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ContextFixup {
    HttpServletRequest forwardableHttpServletRequest(HttpServletRequest request);
    HttpServletResponse forwardableHttpServletResponse(HttpServletResponse response);
}
