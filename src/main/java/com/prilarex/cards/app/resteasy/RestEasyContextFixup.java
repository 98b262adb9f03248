/*
 * ContextFixup that ignores the request and response it is given and returns the ones RESTEasy
 * holds in its context data for the call being handled, so callers get objects they can forward.
 */
package com.prilarex.cards.app.resteasy;

import com.prilarex.cards.server.ContextFixup;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.resteasy.spi.ResteasyProviderFactory;

public class RestEasyContextFixup implements ContextFixup {
	@Override
	public HttpServletRequest forwardableHttpServletRequest(HttpServletRequest servletRequest) {
		return ResteasyProviderFactory.getContextData(HttpServletRequest.class);
	}

	@Override
	public HttpServletResponse forwardableHttpServletResponse(HttpServletResponse servletResponse) {
		return ResteasyProviderFactory.getContextData(HttpServletResponse.class);
	}
}
