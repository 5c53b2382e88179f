/*
 * A servlet filter that validates a Bearer token through OauthService. For tokens whose type claim
 * is user, it authenticates the request as the RBACPrincipal in the claims and stores the parsed
 * claims under OAUTH_CLAIMS_KEY. Other token types, failed validation and a missing header leave
 * the request unchanged before the chain continues.
 */
package com.fennoza.server.web;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.webservices.rest.service.OauthService;
import com.fennoza.server.webservices.rest.service.OauthTokenValidationFailedException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import java.io.IOException;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.server.Request;

public class OauthFilter implements Filter {
	public static final String OAUTH_CLAIMS_KEY = "oauth_claims";
	final private OauthService service;

	public OauthFilter(OauthService service) {
		this.service = service;
	}

	@Override
	public void init(FilterConfig filterConfig) {

	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		String authenticationHeader;
		Request request = (Request) servletRequest; // NOTE: Assuming the handler chain passes a Jetty Request.
		if ((authenticationHeader = request.getHeader("Authorization")) != null && !authenticationHeader.isEmpty()) {
			String searchString ="Bearer";
			String token;
			// Uses the same prefix rule as DBJWTAuthFilter: "Bearer" in any case, followed by
			// non-blank text.
			if (authenticationHeader.length() > searchString.length() &&
					authenticationHeader.substring(0, searchString.length()).equalsIgnoreCase(searchString) &&
					!(token = authenticationHeader.substring(searchString.length()).trim()).isEmpty()) {
				try {
					// Validate the Bearer token as an OAuth access token
					Jws<Claims> jwtClaims;
					if((jwtClaims = service.validateAccessToken(token)) != null) {
						String type;
						// StringUtils.equals is null-safe, so a missing type claim simply does not
						// match.
						if (StringUtils.equals(type = jwtClaims.getBody().get("type", String.class), "user")) {
							// For user types of token, we expect the principal to be set so we can proxy user requests
							RBACPrincipal principal;
							if ((principal = jwtClaims.getBody().get("principal", RBACPrincipal.class)) != null) {
								// Authentication type DBOAUTH, with no roles.
								request.setAuthentication(new UserAuthentication("DBOAUTH", new DefaultUserIdentity(new Subject(), principal, new String[0])));
							}

							// Claims are stored even when no principal was present, so the request
							// can carry claims while staying unauthenticated.
							servletRequest.setAttribute(OAUTH_CLAIMS_KEY, jwtClaims);
						}
					}
				} catch (OauthTokenValidationFailedException e) {
					// Only the exception message is logged, at debug level, and the request
					// continues unauthenticated.
					Slf4jLoggerManager.getSystemLogger().debug("Failed to validate Bearer token as Oauth Token: {}", e.getMessage());
				}
			}
		}
		chain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void destroy() {

	}
}
