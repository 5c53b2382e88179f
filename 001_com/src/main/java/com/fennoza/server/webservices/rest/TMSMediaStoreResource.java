/*
 * Accepts encoder media information from a TMS and records it on the controller's
 * EncoderMediaInfoManager. An entry is kept only when its encoder id resolves to a known principal
 * in the same domain as the request's TMS target. Other entries are logged and dropped, and the
 * response is 200 however many were filtered out. Kept entries are stamped with the TMS UUID
 * before being handed over.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.tms.EncoderMediaInfo;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;

public class TMSMediaStoreResource {
	Logger logger = Slf4jLoggerManager.getSystemLogger();

	@Context
	private SecurityContext securityContext;

	@Context
	private TargetedPrincipals targetedPrincipals;

	@Context
	private PrincipalManagementProvider pmp;

	@Context
	private AccessControlProvider acp;
	
	@Context
	private Controller controller;

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.TMS, targetType = TargetedPrincipals.TargetType.TMS)
	public Response updateMediaStore(List<EncoderMediaInfo> mediaInfos) {
		// The TMS target is the principal named by the TMS permission check on this method.
		RBACPrincipal tmsPrincipal = targetedPrincipals.get(TargetedPrincipals.TargetType.TMS);

		List<EncoderMediaInfo> securedMediaInfos = new ArrayList<>();
		// An empty list still reaches addAll, with nothing to add.
		for (EncoderMediaInfo encoderMediaInfo : mediaInfos) {
			Optional<RBACPrincipal> encoderPrincipal = pmp.getPrincipal(encoderMediaInfo.getEncoderId());

			if (encoderPrincipal.isPresent()) {
				// Domain equality stops a TMS from reporting media for encoders outside its own
				// domain.
				if (encoderPrincipal.get().getDomain().equals(tmsPrincipal.getDomain())) {
					securedMediaInfos.add(encoderMediaInfo);
				} else {
					logger.info(
							"TMSMediaStoreResource: Received info for an encoder in the wrong domain from tms - {} ",
							encoderPrincipal.get().getName());
				}
			} else {
				logger.info("TMSMediaStoreResource: Received info for unknown encoder from tms - {} , {}",
						encoderMediaInfo.getEncoderId(), encoderMediaInfo.getEncoderName());
			}
		}

		// The TMS id is set on the kept entries in place before addAll, so the manager receives
		// them already tagged with their sender.
		securedMediaInfos.stream().forEach((encoderMediaInfo -> encoderMediaInfo.setTmsId(tmsPrincipal.getUuid())));
		
		controller.getEncoderMediaInfoManager().addAll(securedMediaInfos);
		
		return Response.ok().build();
	}
}
