/*
 * A servlet filter that turns a Bearer JWT in the Authorization header into a Jetty user
 * authentication. The token goes to JWTManager.getClaims. When claims come back, their subject
 * becomes the user principal, and the raw token and claims are stored as request attributes for
 * later handlers. A request without a usable header, or whose token gives no claims, passes on
 * unauthenticated; the filter sends no error response itself.
 */
package com.fennoza.server.web;

import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.security.auth.AppSpecificPasswordService;
import com.fennoza.server.security.auth.DevicePasswordService;
import com.fennoza.server.security.auth.TfaService;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.sun.security.auth.UserPrincipal;

import java.io.IOException;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.server.Request;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;

public class DBJWTAuthFilter implements Filter {

	/**
	 * Request attribute name for the raw token string.
	 */
	public static final String TOKEN_KEY = "token";
	private final JWTManager jwtManager;
	private final PrincipalManagementProvider pmp;
	private final UserSettingsDAO userSettingsDAO;
	private final PolicyManager policyManager;
	private TfaService tfaService;
	private final AppSpecificPasswordService appSpecificPasswordService;
	private final DevicePasswordService devicePasswordService;

	public DBJWTAuthFilter(JWTManager jwtManager,
	                       PrincipalManagementProvider pmp,
	                       UserSettingsDAO userSettingsDAO,
	                       PolicyManager policyManager,
	                       TfaService tfaService,
	                       AppSpecificPasswordService appSpecificPasswordService,
	                       DevicePasswordService devicePasswordService) {
		this.jwtManager = jwtManager;
		this.pmp = pmp;
		this.userSettingsDAO = userSettingsDAO;
		this.policyManager = policyManager;
		this.tfaService = tfaService;
		this.appSpecificPasswordService = appSpecificPasswordService;
		this.devicePasswordService = devicePasswordService;
	}

	/**
	 * Nothing to set up, since every dependency comes in through the constructor.
	 */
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
			// The prefix test is case-insensitive and needs non-blank text after the prefix. For
			// example, "bearer abc" gives token "abc", while "Bearer   " is skipped. No space is
			// required, so "BearerXYZ" gives "XYZ".
			if (authenticationHeader.length() > searchString.length() && authenticationHeader.substring(0, searchString.length()).equalsIgnoreCase(searchString) && !(token = authenticationHeader.substring(searchString.length()).trim()).isEmpty()) {
				try {
					// Try manually parse the JWT token to see if it claims to be a JWT token
					JwtClaims jwtClaims;
					// Null claims mean the token was not accepted, and nothing is set.
					if((jwtClaims = jwtManager.getClaims(token)) != null) {
						String upn;
						if ((upn = jwtClaims.getSubject()) != null) {
							// Authentication type DBJWT, with no roles. Without a subject the
							// claims are still stored, but the request stays unauthenticated.
							request.setAuthentication(new UserAuthentication("DBJWT", new DefaultUserIdentity(new Subject(), new UserPrincipal(upn), new String[0])));
						}

						servletRequest.setAttribute(TOKEN_KEY, token);
						servletRequest.setAttribute("jwt_claims", jwtClaims);
					}
				} catch (MalformedClaimException e) {
					// A claim that cannot be read is only logged at debug level, and the request
					// continues down the chain.
					Slf4jLoggerManager.getSystemLogger().debug("Failed to parse and validate as JWT auth token.", e);
				}
			}
		}
		// Reached whether or not authentication was set.
		chain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void destroy() {

	}
}
