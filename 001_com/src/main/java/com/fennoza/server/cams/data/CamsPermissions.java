/*
 * Builds the token claims for a principal: its capability grants, the names of its groups and its
 * domain's UUID. Callers enter by principal name, by principal object or with an existing claims
 * map. Every path that finds a principal ends in the two-argument createCamsPermissions, which
 * asks the principal manager for groups and domain and the access-control provider for permission
 * checks. Capabilities come in four tiers, and the system principal gets all of them.
 */
package com.fennoza.server.cams.data;

import com.digitalbarriers.utils.security.JWTPermission;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class CamsPermissions {

	private final static String CAMS_CAPABILITIES_KEY = "jwt_permissions";
	private final static String PRINCIPAL_GROUPS_KEY = "principal_groups";
	private final static String DOMAIN_KEY = "jwt_domain";
	private AccessControlProvider m_acp;
	private PrincipalManagementProvider m_pmp;

	public CamsPermissions(AccessControlProvider acp, PrincipalManagementProvider pmp) {
		this.m_acp = acp;
		this.m_pmp = pmp;
	}

	public Map<String, Object> createCamsPermissions(Map<String, Object> claims, String principal_name) {
		Optional<RBACPrincipal> principal = m_pmp.getPrincipal(principal_name);
		if (!principal.isPresent()) {
			Slf4jLoggerManager.getSystemLogger()
					.warn("Couldn't get principal while setting cams permissions, " + principal_name);
			// An unknown name logs a warning and returns the given claims map untouched.
			return claims;
		}

		return createCamsPermissions(claims, principal.get());
	}

	public Map<String, Object> createCamsPermissions(String principal_name) {
		Optional<RBACPrincipal> principal = m_pmp.getPrincipal(principal_name);
		if (!principal.isPresent()) {
			Slf4jLoggerManager.getSystemLogger()
					.warn("Couldn't get principal while setting cams permissions, " + principal_name);
			// Here an unknown name yields an empty map that cannot be modified.
			return Collections.EMPTY_MAP;
		}

		return createCamsPermissions(new HashMap<String, Object>(), principal.get());
	}

	public Map<String, Object> createCamsPermissions(RBACPrincipal principal) {
		return createCamsPermissions(new HashMap<String, Object>(), principal);
	}

	/**
	 * Writes the three keys into the passed map and returns that same map. A caller's map is
	 * changed in place, and any existing keys with these names are overwritten.
	 */
	public Map<String, Object> createCamsPermissions(Map<String, Object> claims, RBACPrincipal principal) {
		claims.put(CAMS_CAPABILITIES_KEY, getCamsCapabilitiesFor(principal));
		claims.put(PRINCIPAL_GROUPS_KEY,
				m_pmp.getGroups(principal).stream().map(RBACPrincipal::getName).collect(Collectors.toList()));
		// The system principal gets an empty domain. Any other principal gets the UUID of the
		// principal named by its domain, or an empty string when that lookup finds nothing.
		if (principal.equals(RBACPrincipal.SYSTEM)) {
			claims.put(DOMAIN_KEY, "");
		} else {
			claims.put(DOMAIN_KEY,
					m_pmp.getPrincipal(principal.getDomain()).map(RBACPrincipal::getUuid).map(UUID::toString).orElse(""));
		}

		return claims;
	}

	public List<JWTPermission> getCamsCapabilitiesFor(RBACPrincipal principal) {
		if (principal.equals(RBACPrincipal.SYSTEM)) {
			return getCamsCapabilitiesFor(principal, null);
		}
		// A principal whose domain cannot be found gets an empty list, with not even the own-scope
		// grants.
		return m_pmp.getPrincipal(principal.getDomain()).map(domain -> getCamsCapabilitiesFor(principal, domain))
				.orElse(Collections.emptyList());
	}

	/**
	 * Returns a new list on each call. Five own-scope grants are always added, and six domain
	 * grants go to the system principal or to a holder of MANAGE_ALARM_RULES in the domain. Four
	 * system-wide grants need that permission on the system principal, and six more go to the
	 * system principal alone. The system principal therefore gets 21, while a user who manages
	 * alarm rules only in their domain gets 11.
	 */
	public List<JWTPermission> getCamsCapabilitiesFor(RBACPrincipal principal, RBACPrincipal domain) {
		List<JWTPermission> camsCapabilities = new ArrayList<>();
		camsCapabilities.add(JWTPermission.MODIFY_OWN_NOTIFICATIONS);
		camsCapabilities.add(JWTPermission.READ_OWN_NOTIFICATIONS);
		camsCapabilities.add(JWTPermission.MODIFY_OWN_RULES);
		camsCapabilities.add(JWTPermission.READ_OWN_RULES);
		camsCapabilities.add(JWTPermission.READ_SYSTEM_EVENT);

		// domain capabilities
		if (principal.equals(RBACPrincipal.SYSTEM) || m_acp.hasAllPermissions(principal, domain,
				Arrays.asList(Permission.PermissionType.MANAGE_ALARM_RULES))) {

			// The system principal passes with a null domain because the equality test
			// short-circuits before hasAllPermissions is called.
			camsCapabilities.add(JWTPermission.MODIFY_DOMAIN_NOTIFICATIONS);
			camsCapabilities.add(JWTPermission.READ_DOMAIN_NOTIFICATIONS);
			camsCapabilities.add(JWTPermission.READ_DOMAIN_RULES);
			camsCapabilities.add(JWTPermission.MODIFY_DOMAIN_RULES);
			camsCapabilities.add(JWTPermission.READ_DOMAIN_CONFIGURATIONS);
			camsCapabilities.add(JWTPermission.MODIFY_DOMAIN_CONFIGURATIONS);
		}

		// System-wide capabilities
		if (principal.equals(RBACPrincipal.SYSTEM) || m_acp.hasAllPermissions(principal, RBACPrincipal.SYSTEM,
				Arrays.asList(Permission.PermissionType.MANAGE_ALARM_RULES))) {
			camsCapabilities.add(JWTPermission.MODIFY_NOTIFICATIONS);
			camsCapabilities.add(JWTPermission.READ_NOTIFICATIONS);
			camsCapabilities.add(JWTPermission.MODIFY_RULES);
			camsCapabilities.add(JWTPermission.READ_RULES);
		}

		// System principal only capabilities
		if (principal.equals(RBACPrincipal.SYSTEM)) {
			camsCapabilities.add(JWTPermission.PUBLISH_SYSTEM_EVENT);
			camsCapabilities.add(JWTPermission.REGISTER_BROADCASTS);
			camsCapabilities.add(JWTPermission.ROUTE_MESSAGES);
			camsCapabilities.add(JWTPermission.ACT_ON_BEHALF_OF_OTHER_PRINCIPAL);
			camsCapabilities.add(JWTPermission.CLEAN_OLD_DB_RECORDS);
			camsCapabilities.add(JWTPermission.UPDATE_SERVER_SETTING);
		}

		return camsCapabilities;
	}
}
