/*
 * Serves REST operations on a single domain, reached through DomainsResource by name or by UUID.
 * Each method reads the targeted domain from the request-scoped TargetedPrincipals, so it always
 * works on whatever domain the path resolved to. The permission annotations name the required
 * permission and whether it is checked against the domain or the system. Edits, deletions and
 * exports are written to the audit log with the caller taken from the security context. Deletion
 * removes the domain's users, encoders and config-database documents before the domain itself.
 * Further paths hand off to nested resources for users, encoders, groups, viewers, policies and
 * mail templates.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.client.ConfigDbClientSupplier;
import com.digitalbarriers.configdb.model.DocumentInfo;
import com.digitalbarriers.utils.rest.RestErrorException;
import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.SystemEvent.SystemEventType;
import com.fennoza.server.cams.data.CamsPermissions;
import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.encoder.alarms.EncoderAlarmsStoreManager;
import com.fennoza.server.configuration.encoder.alarms.ScheduleActionsStoreManager;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.logging.model.beans.DomainBackupChangeMetaData;
import com.fennoza.server.logging.model.beans.DomainChangeMetaData;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.data.DatabaseBackupException;
import com.fennoza.server.webservices.data.DatabaseBackupManager;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.Principal.AlarmRulePublic;
import com.fennoza.server.webservices.rest.model.Principal.RBACPrincipalPublic;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.PrincipalValidationService;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.AuditLog.AuditLogType;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import com.fennoza.server.security.rule_based_access_control.RBACModificationFailureException;

/**
 * Rest resource for working with DomainManagement
 *
 */
@Path("/")
public class DomainResource {

	/**
	 * The {@link TargetedPrincipals} instance
	 */
	@Context private TargetedPrincipals targetedPrincipals;

	/**
	 * The {@link PrincipalValidationService} instance
	 */
	@Context private PrincipalValidationService validator;
	
	/**
	 * The {@link EncoderViewerResource} instance.
	 */
	@Context private EncoderViewerResource encoderViewerResource;
	
    /**
     * Every use here casts the user principal from this context to RBACPrincipal, so
     * authentication must supply an RBACPrincipal.
     */
    @Context
    private SecurityContext securityContext;
	
	@Context
	ResourceContext resourceContext;
    
    @Context private CamsPermissions m_cams_permissions;
    
    @Context private DatabaseBackupManager m_dbbm;
    
	@Context private JWTManager m_jwt_manager;

	/**
	 * Resolved through get() at the moment of the call, as searchDomain does, rather than held as
	 * a ready instance.
	 */
	@Inject private Provider<AccessControlProvider> acp;
	
	@Context private HttpServletRequest request;
	
	@Context private EncoderAlarmsStoreManager encoderAlarmsStoreManager;
	@Context private ScheduleActionsStoreManager scheduleActionsStoreManager;
	/**
	 * Supplies config-database clients by content type; get(JSONObject.class) is called again for
	 * each lookup and each delete below.
	 */
	@Context private ConfigDbClientSupplier configDbClient;
	@Context private StreamService streamService;
	
	@PUT
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	@RequiresPermission(value=Permission.PermissionType.EDIT_DOMAIN, targetType=TargetedPrincipals.TargetType.DOMAIN)
	public Response updateDomain(@Context PrincipalManagementProvider p, RBACPrincipalInfo info) throws RBACModificationFailureException {
		// An empty list means the request may proceed; otherwise the whole list is returned in a
		// 400 "validation_failed" error.
		List<String> errors = validator.validateDomain(info);
		
		if (errors.isEmpty()) {
			RBACPrincipal domain = targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN);
			// Built from the stored domain plus the request's comment; no other field of info is
			// read here.
			RBACPrincipal updated = domain.withComment(info.getComment());												
			p.updatePrincipal(updated);
			
			// Audited as EDIT_COMMENT only after updatePrincipal returns, so an
			// RBACModificationFailureException leaves no audit entry; Optional.ofNullable
			// tolerates a missing servlet request.
			AuditLog.log(AuditLogType.DOMAIN_CHANGE, 
					new DomainChangeMetaData("EDIT_COMMENT", Collections.singleton(updated), (RBACPrincipal)securityContext.getUserPrincipal(), Optional.ofNullable(request)));

			// Responds 202 Accepted, with the updated principal as the body.
			return Response.status(Status.ACCEPTED).entity(new RBACPrincipalInfo(updated)).build();  
		}
		else{
			throw RestErrorException.build(Status.BAD_REQUEST, "validation_failed", errors);
		}		
	}
	
	/**
	 * DELETE_DOMAIN is checked against the system target, not against the domain being deleted.
	 */
	@DELETE
	@RequiresPermission(value=Permission.PermissionType.DELETE_DOMAIN, targetType=TargetedPrincipals.TargetType.SYSTEM)
	@Produces({MediaType.APPLICATION_JSON})
	public void deleteDomain(@Context PrincipalManagementProvider p,
						     @Context ControlLookup lookup, 
						     @Context Controller controller,
						     @Context EncoderResource encoderResource,
							 @Context UserResource userResource) {

		// The administrators domain and the caller's own domain are refused with 403 before
		// anything is removed.
		RBACPrincipal domain = targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN);
		
		// check if they are trying to delete the administrators domain
		if (RBACPrincipal.ADMINISTRATORS.equals(domain)) {
			throw RestErrorException.build(Status.FORBIDDEN, "can_not_remove_administrators_domain");
		}
		
		RBACPrincipal currentPrincipal = (RBACPrincipal)securityContext.getUserPrincipal();
		
		// check if they are trying to delete the domain they are a member of
		if (domain.getUuid().equals(currentPrincipal.getDomain())) {
			throw RestErrorException.build(Status.FORBIDDEN, "can_not_delete_yourself");
		}
		
		// delete all the users in the domain
		Set<RBACPrincipal> users = p.getAllPrincipalsInDomain(domain, PrincipalType.User);
		// Users are deleted first, one at a time. The first failure ends the request with a 500,
		// and the later steps, including the domain's own deletion, do not run.
		for (RBACPrincipal user : users) {
			try {
				userResource.deleteUser(user, lookup, controller, currentPrincipal);
			} catch (Exception e) {
				throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "exception", e);
			}
		}

		// delete all encoders in the domain
		Set<RBACPrincipal> encoders = p.getAllPrincipalsInDomain(domain, PrincipalType.Encoder);
		// Encoders are deleted next, with the domain and the caller passed to deleteEncoder. The
		// same stop-on-first-failure rule applies.
		for (RBACPrincipal encoder : encoders) {
			try {
				encoderResource.deleteEncoder(encoder, controller, p, currentPrincipal, domain);
			} catch (Exception e) {
				throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "exception", e);
			}						
		}
		
		// Domain-scoped config documents are removed before the domain principal itself.
		deleteConfigDbDocuments();

		// now delete the domain
		try {
			// Runs only after users, encoders and documents are gone. The audit entry is written
			// only if this succeeds.
			p.deletePrincipal(domain);
		} catch (Exception e) {
			throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "exception", e);
		}
		
		AuditLog.log(AuditLogType.DOMAIN_CHANGE, 
				new DomainChangeMetaData("DELETE", Collections.singleton(domain), (RBACPrincipal)securityContext.getUserPrincipal(), Optional.ofNullable(request)));
	}

	/**
	 * Deletes all domain-scoped configDB documents
	 */
	private void deleteConfigDbDocuments() {

		// The token carries the SYSTEM principal's permissions, so the config-database calls do
		// not use the caller's rights. The float argument is the same one createExport passes.
		String systemJwt = m_jwt_manager.createJWTFromClaims(m_cams_permissions.createCamsPermissions(RBACPrincipal.SYSTEM), "SYSTEM", 5.256E07F);

		// delete policy documents
		List<String> policyDocumentIds = configDbClient.get(JSONObject.class).getPolicyDocsForUUID(systemJwt, targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN).getUuid().toString());
		// Each policy document ID found for the domain UUID is wrapped in a DocumentInfo of type
		// "policy_config" and deleted on its own. An empty list deletes nothing.
		for (String policyDocId : policyDocumentIds) {

			DocumentInfo policyDocInfo = new DocumentInfo();
			policyDocInfo.setDocumentId(policyDocId);
			policyDocInfo.setType("policy_config");
			configDbClient.get(JSONObject.class).delete(policyDocInfo, null, true, systemJwt);
		}

		// delete schedule action by encoder alarm documents
		List<String> documentIds =
				configDbClient.get(JSONObject.class).getEncoderScheduleActionDocsForDomain(systemJwt, targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN).getUuid().toString());
		// Same pattern for the documents returned for the domain UUID here, typed
		// "encoder_schedule_action".
		for (String documentId : documentIds) {

			DocumentInfo documentInfo = new DocumentInfo();
			documentInfo.setDocumentId(documentId);
			documentInfo.setType("encoder_schedule_action");
			configDbClient.get(JSONObject.class).delete(documentInfo, null, true, systemJwt);
		}
	}
	
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@RequiresPermission(value=Permission.PermissionType.MONITOR_DOMAIN, targetType=TargetedPrincipals.TargetType.DOMAIN)
	public RBACPrincipal getDomain() {
		// Returns the principal resolved from the path, unchanged.
		return targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN);
	}
		
	/**
	 * Gets the counts of users, encoders and groups associated with the domain
	 * 
	 * @param p The {@link PrincipalManagementProvider}.  
	 * @return The response containing the counts.  
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@RequiresPermission(value=Permission.PermissionType.MONITOR_DOMAIN, targetType=TargetedPrincipals.TargetType.DOMAIN)
	@Path("/counts")
	public Response getDomainCounts(@Context PrincipalManagementProvider p) {
		JSONObject json = new JSONObject();

		RBACPrincipal domain = targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN);
		
		// When no domain resolves, the response is still 200, with an empty JSON object.
		if(domain != null){
			// Example: a domain with 3 users, 2 encoders and no groups yields users 3, encoders 2,
			// groups 0, alongside its name and comment.
			int userCount = p.count(domain, PrincipalType.User);
			int encoderCount = p.count(domain, PrincipalType.Encoder);
			int groupCount = p.count(domain, PrincipalType.Group);
			json.put("name", domain.getName());
			json.put("comment", domain.getComment());
			json.put("users", userCount); 
			json.put("encoders", encoderCount); 
			json.put("groups", groupCount); 
		}
		return Response.status(Status.OK).entity(json).build();
	}    
    
    /**
	 * Gets a principals full name/details, parent and associated alarms (if encoder)
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@RequiresPermission(value=Permission.PermissionType.MONITOR_DOMAIN, targetType=TargetedPrincipals.TargetType.DOMAIN)
	@Path("/search")
	public Set<RBACPrincipalPublic> searchDomain(@Context PrincipalManagementProvider p) {
		// Search results for the domain are narrowed by applyVisibility to what the calling
		// principal may see, before any details are built.
		Set<RBACPrincipal> principals = p.search(targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN));
		principals = acp.get().applyVisibility((RBACPrincipal)securityContext.getUserPrincipal(), principals); 
		
		return principals.stream().map(principal -> {

			// Each result carries its domain's name, looked up by UUID, or "" when that domain
			// does not resolve.
			RBACPrincipalPublic rbacpp = new RBACPrincipalPublic(principal, p.getPrincipal(principal.getDomain()).map(RBACPrincipal::getName).orElse(""));
			
			// Only encoders get alarm rules and streams. Alarm documents are read under the SYSTEM
			// principal's name.
			if(principal.getType() == PrincipalType.Encoder) {
				encoderAlarmsStoreManager.getAlarmDocuments(principal.getName(), RBACPrincipal.SYSTEM.getName())
				.forEach(document -> {
					// A failing alarm document is logged and skipped, so one bad rule does not
					// fail the search.
					try {
						AlarmMetaRule alarm = document.getDocumentContent();
						JSONObject metaData = document.getMetadata();
						
						rbacpp.addAlarmRule(new AlarmRulePublic("alarm", alarm.getName(), metaData.optString("cams_ref_id", ""),
								alarm.getId(),ServerResource.getNotificationSubjects(document)));
					} catch (Exception alarmException) {
						Slf4jLoggerManager.getSystemLogger().warn("Failed to add alarm rule to search list.", alarmException);
					}
				});
				
				try {
					// Unlike an alarm failure, a StreamException aborts the whole search with a
					// 500.
					rbacpp.setStreams(streamService.getForEncoder(principal));
				} catch (StreamException e) {
					throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "exception", e);
				}
			}

			// Scheduled actions are attached for every principal type, labelled "scheduled", with
			// cams_ref_id defaulting to "".
			scheduleActionsStoreManager.getAlarmDocuments(principal.getName(), RBACPrincipal.SYSTEM.getName())
			.stream().forEach(document -> 
			rbacpp.addAlarmRule(new AlarmRulePublic("scheduled", document.getDocumentContent().getTitle(), document.getMetadata().optString("cams_ref_id", ""),
					document.getDocumentContent().getId(), ServerResource.getScheduledActionSubjects(document))));
			
			// Results are gathered into a Set, so no order is kept.
			return rbacpp;
		}).collect(Collectors.toSet());
	}    
    
	/**
	 * Creates an export containing entries from the config database for the domain.
	 * 
	 * @param p The {@link PrincipalManagementProvider}.
	 * @param controller The {@link InternalControlSession} instance.
	 * @param domainId Domain name 
	 * @param domainUUId Domain uuid
	 * @param exportDomainRequest A {@link JSONObject} that will be used to create the export. 
	 * @return A 201 status code on success.
	 */
	@POST
	@Consumes({MediaType.APPLICATION_JSON})	
	@RequiresPermission(value=Permission.PermissionType.IMPORT_DOMAIN, targetType=TargetedPrincipals.TargetType.SYSTEM)
	@Path("/export")		
	public Response createExport(@Context PrincipalManagementProvider p,
								 @Context InternalControlSession controller, 
								 @PathParam("domainName") String domainId, 
								 @PathParam("domainUUID") String domainUUId, 
								 JSONObject exportDomainRequest) {

		// Declared outside the try so the audit entry can use it. Null or blank becomes "UNKNOWN"
		// in the log.
		String exportName = null;
		
		try {
			UUID domainUuid = null;
			
			// The domainUUID path parameter, supplied by the byId route, wins when present.
			// Otherwise the domain is looked up by name, and an unknown name gives 400.
			if (domainUUId != null) {				
				domainUuid = UUID.fromString(domainUUId);
			}
			else {		
				Optional<RBACPrincipal> domain = p.getPrincipal(domainId);
				domainUuid = domain.map(d -> d.getUuid()).orElseThrow(() -> new WebApplicationException(Status.BAD_REQUEST));
			}
						
			String documentDBPrefix = Configuration.getProperty("configdb_url_prefix");
			// A new client is built from the configdb_url_prefix property for this export; the
			// injected supplier is not used.
			ConfigDbClient<JSONObject> configDbClient = new ConfigDbClient<>(documentDBPrefix, JSONObject.class);
			// Read before the start event, so a body without export_name fails with 400 through
			// JSONException and sends no backup event.
			exportName = exportDomainRequest.getString("export_name");
						
			// START and SUCCESS bracket createBackup; a DatabaseBackupException sends FAILURE
			// instead.
			controller.sendMaintenanceSystemEvent(SystemEventType.SE_DATABASE_BACKUP_START);
			String systemJwt = m_jwt_manager.createJWTFromClaims(m_cams_permissions.createCamsPermissions(RBACPrincipal.SYSTEM), "SYSTEM", 5.256E07F);
			m_dbbm.createBackup(exportName, systemJwt, DatabaseBackupManager.BackupType.DOMAIN, domainUuid, configDbClient);
            controller.sendMaintenanceSystemEvent(SystemEventType.SE_DATABASE_BACKUP_SUCCESS);
		} 
		catch (DatabaseBackupException e) {
			controller.sendMaintenanceSystemEvent(SystemEventType.SE_DATABASE_BACKUP_FAILURE);
			
			// Maps backup error codes to statuses: storage or export failures give 500, an empty
			// domain gives 400, and an existing backup on the server gives 409.
			switch (e.m_error) {
				case "backup_storage_error":
				case "export_failed":
					throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, e.m_error);
				case "domain_empty":
					throw RestErrorException.build(Status.BAD_REQUEST, e.m_error);
				case "backup_exists_on_server":
					throw RestErrorException.build(Status.CONFLICT, e.m_error);
			}
		} 
		catch (JSONException ex) {
			throw new WebApplicationException(Status.BAD_REQUEST);
		}

		AuditLog.log(AuditLogType.DOMAIN_CHANGE, 
				new DomainBackupChangeMetaData("EXPORT", Collections.singleton(StringUtils.defaultIfBlank(exportName, "UNKNOWN")), 
						Collections.singleton(targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN)), (RBACPrincipal)securityContext.getUserPrincipal(), Optional.ofNullable(request)));

		// Responds 201 Created with no body.
		return Response.status(Status.CREATED).build();
	}
    
	/**
	 * Determines if the given password is complex enough to be used as a password for this domain.
	 */
	@POST
	@Path("/password/validate")
	@Consumes({MediaType.TEXT_PLAIN})
	@Produces({MediaType.APPLICATION_JSON})
	public void validatePassword(@Context LoginManager lm, String password) {
		// Checked against the targeted domain's password rules. An empty error list returns with
		// no body; otherwise the list comes back as 400 "password_not_complex". An
		// EVLoginException is logged and becomes a 500.
		try {
			RBACPrincipal domain = targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN);
			List<String> errors = lm.validateUserPassword(domain, password);
			
			// if there were no errors, it is a valid password
			if (!errors.isEmpty()) {
				throw RestErrorException.build(Status.BAD_REQUEST, "password_not_complex", errors);
			}		
		} catch (EVLoginException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to validate password.", e);
			throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "exception");
		}
	}
		
	//Resources
	
	@Path("/users")
	public Class<UsersResource> users() {
		// Returning a Class lets JAX-RS create and inject the sub-resource for each request.
		return UsersResource.class;
	}
	
	@Path("/encoders")
	public Class<EncodersResource> encoders() {
		return EncodersResource.class;
	}
	
	@Path("/groups")
	public Class<GroupsResource> groups() {
		return GroupsResource.class;
	}
	
	@Path("/permissions")
	public PermissionCheckResource perms(@Context ResourceContext rc) {
		// The domain is passed as a supplier, so PermissionCheckResource resolves it only when
		// asked. initResource injects the new instance's context fields.
		return rc.initResource(new PermissionCheckResource(() -> targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN)));
	}
	
	@Path("/viewers")
	public EncoderViewerResource viewers() {
		// Hands back the instance injected into this resource rather than a class.
		return encoderViewerResource;
	}
	
	@Path("/status")
	public Class<ServerStatusResource> status() {
		return ServerStatusResource.class;
	}	

	@Path("/maintenance")
	public Class<MaintenanceResource> maintenanceRequest() {
		return MaintenanceResource.class;
	}	
	
	/**
	 * Policy resource.
	 */
	@Path("/policies")
	public Class<PolicyResource> policiesRequest() {
		return PolicyResource.class;
	}
	
	@Path("/mail/templates")
	public Class<MailTemplatesResource> server() {
	    return MailTemplatesResource.class;
	}
}
