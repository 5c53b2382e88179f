/*
 * Checks whether a proposed user or encoder name, or an email address, is still free before
 * creation. Each endpoint first requires the create permission matching the collection type on the
 * targeted domain, then validates the input. Name checks run the principal validator and look the
 * name up. On a clash, they suggest an alternative by finding the highest numeric suffix among
 * principals that share the name's non-digit prefix. The collection type from TargetedPrincipals
 * drives both the permission and the validation choice, and any type other than user or encoder
 * fails both.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.model.encoder.EncoderInfo;
import com.fennoza.server.webservices.rest.model.namecheck.NameCheckRequest;
import com.fennoza.server.webservices.rest.model.namecheck.NameCheckResult;
import com.fennoza.server.webservices.rest.model.user.UserInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.service.PrincipalValidationService;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class NameCheckResource {

	private final AccessControlProvider accessControlProvider;
	private final SecurityContext securityContext;
	private final PrincipalManagementProvider principalManagementProvider;
	private final PrincipalValidationService validationService;
	private final TargetedPrincipals targetedPrincipals;

	public NameCheckResource(
			@Context AccessControlProvider accessControlProvider,
			@Context SecurityContext securityContext,
			@Context PrincipalManagementProvider principalManagementProvider,
			@Context PrincipalValidationService validationService,
			@Context TargetedPrincipals targetedPrincipals) {
		this.accessControlProvider = accessControlProvider;
		this.securityContext = securityContext;
		this.principalManagementProvider = principalManagementProvider;
		this.validationService = validationService;
		this.targetedPrincipals = targetedPrincipals;
	}

	@POST
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Response check(NameCheckRequest data) {
		if (!hasCreatePermissions()) {
			throw RestErrorException.build(Status.FORBIDDEN, "permission_denied");
		}
		
		// Names the validator rejects get a bare 400 before any lookup.
		if (!isValid(data.getName())) {
			return Response.status(Status.BAD_REQUEST).build();
		}

		Optional<RBACPrincipal> principal = this.principalManagementProvider.getPrincipal(data.getName());
		// An existing principal with that exact name gives 409 with available false and a
		// suggestion, which may be null.
		if (principal.isPresent()) {
			return Response.status(Status.CONFLICT).entity(new NameCheckResult(false, getSuggestion(data))).build();
		}

		return Response.ok().entity(new NameCheckResult(true)).build();
	}

	@POST
	@Path("/email")
	@Produces(MediaType.APPLICATION_JSON)
	public Response checkEmail(NameCheckRequest data) {
		if (!hasCreatePermissions()) {
			throw RestErrorException.build(Status.FORBIDDEN, "permission_denied");
		}
		
		// Emails are only checked for emptiness. The answer is always 200, with available true
		// only when no principal has that email.
		if (StringUtils.isEmpty(data.getName())) {
			return Response.status(Status.BAD_REQUEST).build();
		}
		
		boolean available = this.principalManagementProvider.getPrincipalsByEmail(data.getName()).isEmpty();
		

		return Response.ok().entity(new NameCheckResult(available)).build();
	}

	/**
	 * Validates by wrapping the name in the matching info object and checking that the validator
	 * reports no problems; the false flag is passed unchanged.
	 */
	private boolean isValid(String name) {
		switch (this.targetedPrincipals.getCollectionType()) {
		case ENCODER:
			EncoderInfo encoderInfo = new EncoderInfo();
			encoderInfo.setName(name);
			return this.validationService.validateEncoder(encoderInfo, false).isEmpty();
		case USER:
			UserInfo userInfo = new UserInfo();
			userInfo.setName(name);
			return this.validationService.validateUser(userInfo, false).isEmpty();
		default:
			return false;
		}
	}

	private boolean hasCreatePermissions() {
		RBACPrincipal authorisedPrincipal = (RBACPrincipal) this.securityContext.getUserPrincipal();
		RBACPrincipal domain = this.targetedPrincipals.get(TargetType.DOMAIN);

		switch (this.targetedPrincipals.getCollectionType()) {
		case ENCODER:
			return this.accessControlProvider.hasAllPermissions(authorisedPrincipal, domain, Permission.permissions(PermissionType.CREATE_ENCODER));
		case USER:
			return this.accessControlProvider.hasAllPermissions(authorisedPrincipal, domain, Permission.permissions(PermissionType.CREATE_USER));
		default:
			return false;
		}
	}

	/**
	 * Splits a name into the shortest prefix and its trailing digits, so cam07 gives cam and 07.
	 * Names that do not end in a digit do not match.
	 */
	private static final Pattern NAME_PATTERN = Pattern.compile("(.*?)(\\d+)");
	/**
	 * Matches digit runs that start with zero, which marks the suffix as zero-padded.
	 */
	private static final Pattern PADDING_PATTERN = Pattern.compile("(0+)\\d+");

	/**
	 * Keeps the width of a zero-padded suffix. With cam07 requested and cam07 and cam12 existing,
	 * the format is %s%02d, the next suffix is 13 and the result is cam13; cam7 or plain cam use
	 * %s%d. If the result fails validation, the last prefix character is dropped and the name is
	 * formatted once more; if that also fails, null is returned.
	 */
	private String getSuggestion(NameCheckRequest data) {
		String baseName = data.getName();
		Matcher matcher = NAME_PATTERN.matcher(data.getName());
		int padding = 0;
		if (matcher.matches()) {
			baseName = matcher.group(1);
			Matcher paddingMatcher = PADDING_PATTERN.matcher(matcher.group(2));
			if (paddingMatcher.matches()) {
				padding = matcher.group(2).length();
			}
		}

		String format = padding > 0 ? "%s%0" + padding + "d" : "%s%d";
		int nextSuffix = getNextSuffix(baseName);
		String suggestion = String.format(format, baseName, nextSuffix);
		if (!isValid(suggestion)) {
			suggestion = String.format(format, baseName.substring(0, baseName.length() - 1), nextSuffix);
			if (!isValid(suggestion)) {
				return null;
			}
		}

		return suggestion;
	}

	/**
	 * Takes the largest trailing number among principals whose names start with the prefix and
	 * adds one, so when none is numbered the result is 1.
	 */
	private int getNextSuffix(String prefix) {
		return this.principalManagementProvider
				.getPrincipalsByNamePrefix(prefix)
				.stream()
				.map(RBACPrincipal::getName)
				.map(this::getSuffix)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.max(Integer::compareTo)
				.orElse(0) + 1;
	}

	/**
	 * NAME_PATTERN has two groups, so the last group is the digit run.
	 */
	private Optional<Integer> getSuffix(String name) {
		Matcher matcher = NAME_PATTERN.matcher(name);
		if (matcher.matches()) {
			return Optional.of(Integer.valueOf(matcher.group(matcher.groupCount())));
		}
		return Optional.empty();
	}
	
}
