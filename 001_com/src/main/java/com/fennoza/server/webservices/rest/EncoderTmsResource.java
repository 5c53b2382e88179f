/*
 * Lists the TMS principals that hold media for the targeted encoder within a time window. The
 * controller's media info manager returns the media infos for the encoder's UUID and the start and
 * end values; each is mapped to a TMS entry by looking up its TMS ID through the principal
 * provider and filling in name, UUID and links built with the user settings DAO. Media infos whose
 * TMS principal is not found are dropped.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.tms.EncoderMediaInfo;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.TMS;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class EncoderTmsResource
{
  @Context
  private PrincipalManagementProvider pmp;
  @Context
  private TargetedPrincipals targetedPrincipals;
  @SuppressWarnings("unused")
  @Context
  private SecurityContext securityContext;
  @SuppressWarnings("unused")
  @Context
  private ContainerRequestContext request_context;
  @Context
  private UserSettingsDAO userSettingsDAO;
  @Context
  private Controller controller;

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/")
  @RequiresPermission(value = Permission.PermissionType.ARCHIVE_DOWNLOAD, targetType = TargetedPrincipals.TargetType.ENCODER)
  public Response getStorageTmsForEncoder(@QueryParam("start") long start,
                                          @QueryParam("end") long end)
  {
    Set<EncoderMediaInfo> mediaInfosForEncoderAndTime =
            controller.getEncoderMediaInfoManager().getMediaInfosForEncoderAndTime(targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER).getUuid(),
                                                                                   start,
                                                                                   end);

    // Each media info yields its own entry, so two infos for the same TMS give that TMS twice, and
    // the order follows the set's iteration.
    List<TMS> tmsList = mediaInfosForEncoderAndTime.stream().map(this::mapToTms).filter(Objects::nonNull).collect(Collectors.toList());

    return Response.ok().entity(tmsList).build();
  }

  private TMS mapToTms(final EncoderMediaInfo encoderMediaInfo)
  {
    // Returns null when no principal matches the TMS ID; the caller filters these out.
    return pmp.getPrincipal(encoderMediaInfo.getTmsId()).map(p -> {
      final TMS tms = new TMS();

      tms.setName(p.getName());
      tms.setId(p.getUuid());
      tms.setHrefs(TmsResourceHelper.buildHrefs(p, userSettingsDAO));

      return tms;
    }).orElse(null);
  }
}
