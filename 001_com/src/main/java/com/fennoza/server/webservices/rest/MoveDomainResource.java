/*
 * Moves a user or encoder principal from its current domain into another one, then repairs the
 * state tied to it. The single PUT resolves the target domain from the body and checks that the
 * caller may remove from the current domain and add to the target. It refuses self-moves, performs
 * the move through PrincipalManagementProvider and re-keys the stored password. Type-specific
 * follow-up then runs: encoder streams are dropped before the move and recreated after it, users
 * get domain membership and their email settings back, and encoders lose their scheduled alarms
 * and actions. Both kinds have their control sessions closed and the change audited.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.BuiltInRoles;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.encoder.alarms.EncoderAlarmsStoreManager;
import com.fennoza.server.configuration.encoder.alarms.ScheduleActionsStoreManager;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.controller.PrincipalChangeNotifier;
import com.fennoza.server.controller.PrincipalChangeNotifier.ChangeType;
import com.fennoza.server.data.model.dao.ScramPasswordDAO;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.logging.model.beans.EncoderDomainChangeMetaData;
import com.fennoza.server.logging.model.beans.PermissionDeniedMetaData;
import com.fennoza.server.logging.model.beans.RestAPIRequestMetaData;
import com.fennoza.server.logging.model.beans.UserDomainChangeMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACModificationFailureException;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.AuditLog.AuditLogType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoveDomainResource {

	/**
	 * Supplies the principal being moved, through getPrimary, and its current domain.
	 */
	@Context
	private TargetedPrincipals targetedPrincipals;
	
	@Context
	private PrincipalManagementProvider principalManagementProvider;
	
	@Context
	private AccessControlProvider accessControlProvider;
	
	@Context
	private LicenceManager licenceManager;
	
	@Context
	private ScheduleActionsStoreManager scheduleActionsStoreManager;
	
	@Context
	private EncoderAlarmsStoreManager encoderAlarmsStoreManager;
	
	@Context
	private SecurityContext sc;
	
	@Context
	private HttpServletRequest request;
	
	@Context
	private PrincipalChangeNotifier principalChangeNotifier;
	
	@Context
	private StreamService streamService;
	
	@Context
	private ScramPasswordDAO scramPasswordDAO;
	/**
	 * Set by the constructor; removePerm is checked on the current domain and addPerm on the
	 * target domain.
	 */
	private final PrincipalType toMoveType;
	private final PermissionType removePerm;
	private final PermissionType addPerm;
	
	public MoveDomainResource(PrincipalType toMoveType, PermissionType removePerm, PermissionType addPerm) {
		this.toMoveType = toMoveType;
		this.removePerm = removePerm;
		this.addPerm = addPerm;
	}
	
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response move(RBACPrincipalInfo targetDomainInfo, @Context ControlLookup controlLookup, @Context Controller controller, @Context InternalControlSession session, @Context ResourceContext resourceContext) {
		// All principals are read before any change is made; getTargetDomain answers 404 when the
		// requested domain does not exist.
		RBACPrincipal authorisedUser = (RBACPrincipal) sc.getUserPrincipal();
		RBACPrincipal toMove = targetedPrincipals.getPrimary();
		RBACPrincipal currentDomain = targetedPrincipals.get(TargetType.DOMAIN);
		RBACPrincipal targetDomain = getTargetDomain(targetDomainInfo);
		
		// The permission check comes before the self-move check. A denial is audited with both
		// domain names and both permission tags before the 403 is thrown.
		if(!hasPermissions(currentDomain, targetDomain)) {
			AuditLog.log(AuditLogType.PERMISSION_DENIED, new PermissionDeniedMetaData(authorisedUser.getName(),new String[]{currentDomain.getName(), targetDomain.getName()},new String[]{addPerm.getTag(), removePerm.getTag()},new RestAPIRequestMetaData(Optional.ofNullable(request))));
			throw RestErrorException.build(Status.FORBIDDEN, "insufficient_permissions");
		}
		// Callers cannot move themselves, even with sufficient permissions.
		if(authorisedUser.equals(toMove)) {
			throw RestErrorException.build(Status.FORBIDDEN, "can_not_change_own_domain");
		}
		
		RBACPrincipal updated = null;
		try {
			
			// For encoders, listeners are told of the edit and all of the encoder's streams are
			// removed before the move; default streams are created again for the moved principal
			// afterwards.
			if(toMove.getType() == PrincipalType.Encoder){
				this.principalChangeNotifier.onEncoderPrincipalChange(toMove, ChangeType.EDIT);
				this.streamService.deleteAllForEncoder(toMove);

			}
			
			updated = principalManagementProvider.moveDomain(toMove, targetDomain.getUuid());
			// The stored password record is re-keyed from the old principal's UUID to the UUID of
			// the principal returned by the move, so the two are treated as possibly different.
			scramPasswordDAO.updateUserId(toMove.getUuid(), updated.getUuid());
			
			if(updated.getType() == PrincipalType.Encoder) {
				streamService.createDefaultForEncoder(updated);
			}
		} catch (RBACModificationFailureException | StreamException e) {
			throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "db_error");
		}
		
		// Moved users are granted the built-in domain member role on the target domain.
		if(updated.getType() == PrincipalType.User) {
			accessControlProvider.grant(BuiltInRoles.DOMAIN_MEMBER.getRole(), updated, targetDomain);
			
			//set/retain email configuration for moved user
	        if (toMove.getEmail() != null) {
	            JSONObject userConfig = new JSONObject();
	            JSONArray emailData = new JSONArray();
	            userConfig.put("emailData", emailData);
	            
	            JSONObject emailObject = new JSONObject();
	            emailObject.put("address", toMove.getEmail());
	            emailData.put(emailObject);
	            
	            userConfig.put("user", updated.getName());
	            userConfig.put("pushData", new JSONArray());
	            userConfig.put("phoneData", new JSONArray());
	            
	            UserConfigurationResource userResource = resourceContext.initResource(new UserConfigurationResource());
	            userResource.handlePostConfig(userConfig, updated);
	        }
			
	        // Kill controller sessions
	        controlLookup.getControlIDs(updated).forEach(controllerID -> controller.closeAnyControlSession(controllerID));
	        // The audit entry records the targeted user, the target domain and the acting caller.
	        AuditLog.log(AuditLogType.USER_CHANGE,new UserDomainChangeMetaData( "MOVE_DOMAIN", Collections.singleton(targetedPrincipals.get(TargetType.USER)), targetDomain, (RBACPrincipal) sc.getUserPrincipal(), Optional.ofNullable(request)));
		} else if(updated.getType() == PrincipalType.Encoder) {

			//delete any scheduled alarms/actions previously assigned to this encoder
			this.encoderAlarmsStoreManager.deleteAlarms(updated.getName(), RBACPrincipal.SYSTEM.getName(), session);
			// Alarms and scheduled actions stored under the moved encoder's name are removed as
			// the system principal, using the internal control session.
			this.scheduleActionsStoreManager.deleteAlarms(updated.getName(), RBACPrincipal.SYSTEM.getName(), session);
	        // Kill controller sessions
	        controlLookup.getControlIDs(updated).forEach(controllerID -> controller.closeAnyControlSession(controllerID));
	        // The audit entry records the targeted encoder, the target domain and the acting
	        // caller.
	        AuditLog.log(AuditLogType.ENCODER_CHANGE,new EncoderDomainChangeMetaData( "MOVE_DOMAIN", Collections.singleton(targetedPrincipals.get(TargetType.ENCODER)),  targetDomain, (RBACPrincipal) sc.getUserPrincipal(), Optional.ofNullable(request)));
		}
				
		// Answers 202 with the moved principal and the principal of its new domain, looked up from
		// the domain reference held on the updated principal.
		return Response.accepted().entity(new RBACPrincipalInfo(updated, principalManagementProvider.getPrincipal(updated.getDomain()))).build();
	}

	/**
	 * Prefers the id when present, parsed as a UUID, and falls back to the name. A lookup that
	 * finds nothing becomes a 404 with target_domain_not_found.
	 */
	private RBACPrincipal getTargetDomain(RBACPrincipalInfo targetDomainInfo) {
		Optional<RBACPrincipal> targetDomain;
		
		if(targetDomainInfo.getId() != null)
			targetDomain = principalManagementProvider.getPrincipal(UUID.fromString(targetDomainInfo.getId()));
		else
			targetDomain = principalManagementProvider.getPrincipal(targetDomainInfo.getName());
		
		return targetDomain.orElseThrow(() -> RestErrorException.build(Status.NOT_FOUND, "target_domain_not_found"));
	}
	
	/**
	 * Access is granted through both permissions on SYSTEM, or through removePerm on the current
	 * domain together with addPerm on the target. For example, a caller holding only addPerm on
	 * both domains fails, because removePerm on the current domain is missing.
	 */
	private boolean hasPermissions(RBACPrincipal currentDomain, RBACPrincipal targetDomain) {
		RBACPrincipal authorisedUser = (RBACPrincipal) sc.getUserPrincipal();
		
		boolean hasGlobal = this.accessControlProvider.hasAllPermissions(authorisedUser, RBACPrincipal.SYSTEM, Arrays.asList(removePerm, addPerm));
		boolean hasDomainSpecificPerms = this.accessControlProvider.hasAllPermissions(authorisedUser, currentDomain, Collections.singleton(removePerm)) 
				&& this.accessControlProvider.hasAllPermissions(authorisedUser, targetDomain, Collections.singleton(addPerm));
		
		return (hasGlobal || hasDomainSpecificPerms);
	}
	
}
