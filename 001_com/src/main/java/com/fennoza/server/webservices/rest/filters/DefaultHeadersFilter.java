/*
 * A servlet filter that sets four fixed security headers on each HTTP response (XSS block mode, no
 * MIME sniffing, no framing, no referrer) and then passes the request on down the chain.
 */
package com.fennoza.server.webservices.rest.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Puts any non-default HTTP headers to be included in response.
 */
public class DefaultHeadersFilter implements Filter {


	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// A response that isn't HTTP gets no headers but is still passed on; setHeader replaces
		// any earlier value of the same name.
		if(response instanceof HttpServletResponse) {
			HttpServletResponse httpServletResponse = (HttpServletResponse) response;
			httpServletResponse.setHeader("X-XSS-Protection", "1; mode=block");
			httpServletResponse.setHeader("X-Content-Type-Options", "nosniff");
			httpServletResponse.setHeader("X-Frame-Options", "deny");
			httpServletResponse.setHeader("Referrer-Policy", "no-referrer");
		}

		// The headers are set before the chain runs, so a later handler that commits the response
		// can no longer stop them from being added.
		chain.doFilter(request, response);
	}

	@Override public void init(FilterConfig filterConfig) {}
	@Override public void destroy() {}
}
