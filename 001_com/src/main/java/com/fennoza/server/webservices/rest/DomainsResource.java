/*
 * Lists and creates domains at the top level, and routes per-domain paths to DomainResource and
 * imports to DomainImportResource. Listing filters every domain by the caller's MONITOR_DOMAIN
 * permission and attaches each domain's effective preferred-servers policy. Creation validates the
 * request, assigns a new ID, stores the principal and records an audit entry.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.logging.model.beans.DomainChangeMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACNameInUseException;
import com.fennoza.server.webservices.rest.filters.PermissionsCheck;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.model.domain.DomainInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.PrincipalValidationService;
import com.fennoza.server.webservices.rest.service.UniqueIDService;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.AuditLog.AuditLogType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;
import com.fennoza.server.security.rule_based_access_control.RBACModificationFailureException;

/**
 * Rest resource for working with Domain management
 *
 */

@RequestScoped
@Path("/")
@PermissionsCheck
public class DomainsResource {
	
	@Context private PrincipalManagementProvider pmp;

	@Context private AccessControlProvider acp;
	
	@Context private PrincipalValidationService validator;

	/**
	 * The {@link UniqueIDService} instance	
	 */
	@Context private UniqueIDService idService;	
    
    @Context private SecurityContext securityContext;
    
	@Context private HttpServletRequest request;
	
	@Context private PolicyManager policyManager;
	
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Set<DomainInfo> getDomains() {
		// Cast to RBACPrincipal, so authentication must supply that type.
		RBACPrincipal requestingPrincipal = (RBACPrincipal)securityContext.getUserPrincipal();

		// A domain is kept only when the caller holds MONITOR_DOMAIN on it, so a caller without
		// that right on any domain gets an empty set. The TreeSet orders results by DomainInfo's
		// natural ordering, and entries that compare equal collapse into one.
		return pmp.getAllPrincipals(PrincipalType.Domain).stream().filter(principal1 -> {
			return acp.hasAllPermissions(requestingPrincipal, principal1, Collections.singleton(PermissionType.MONITOR_DOMAIN));

		}).map(principal2 -> { 

			DomainInfo info = new DomainInfo(principal2);
			// Server pools come from the effective "preferred_servers" element of
			// PREFERRED_SERVERS_POLICY, falling back to a new empty list when none applies.
			info.setServerPools(policyManager.getEffectivePolicyElement(PolicyType.PREFERRED_SERVERS_POLICY, principal2, 
					"preferred_servers", List.class, new ArrayList()));
			return info;

		}).collect(Collectors.toCollection(TreeSet::new));
	}

	@POST
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	@RequiresPermission(value=Permission.PermissionType.CREATE_DOMAIN, targetType=TargetedPrincipals.TargetType.SYSTEM)
	public Response addDomain(RBACPrincipalInfo info) throws RBACModificationFailureException {
		List<String> errors = validator.validateDomain(info);
		
		if (errors.isEmpty()) {
			// The UUID comes from UniqueIDService; the name and comment come from the validated
			// request.
			RBACPrincipal domain = new RBACPrincipal(idService.get(), info.getName(), info.getComment(), PrincipalType.Domain);
			
			try {
				pmp.addPrincipal(domain);
			} catch (RBACNameInUseException e) {
				throw RestErrorException.build(Status.CONFLICT, "name_already_in_use");
			}
			
			AuditLog.log(AuditLogType.DOMAIN_CHANGE, 
					new DomainChangeMetaData("CREATE", Collections.singleton(domain), (RBACPrincipal)securityContext.getUserPrincipal(), Optional.ofNullable(request)));

			// Responds 201 Created, with the stored domain as the body.
			return Response.status(Status.CREATED).entity(new RBACPrincipalInfo(domain)).build();
		} else {
			throw RestErrorException.build(Status.BAD_REQUEST, "validation_failed", errors);
		}
	}
		
	/**
	 * Literal path segments are matched before the {domainName} template, so /import reaches this
	 * resource.
	 */
	@Path("/import")
	public Class<DomainImportResource> getDomainImportResource() {
		return DomainImportResource.class;
	}
	
	/**
	 * Supplies the domainUUID path parameter that DomainResource.createExport reads.
	 */
	@Path("/byId/{domainUUID}")
	public Class<DomainResource> getDomainById() {
		return DomainResource.class;
	}
	
	/**
	 * Supplies the domainName path parameter that createExport falls back to when no UUID is
	 * present.
	 */
	@Path("/{domainName}")
	public Class<DomainResource> getDomainResource() {
		return DomainResource.class;
	}
}
