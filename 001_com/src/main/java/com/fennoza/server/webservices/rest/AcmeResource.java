/*
 * Serves POST /acme/cert, which asks the ACME client service to obtain a certificate for the
 * domain and contact email taken from a JSON body. It uses a session on the Let's Encrypt ACME
 * URI. A missing input or an ACME failure gives a 400 with an AcmeMessage, and success gives an
 * empty 200.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.acme.AcmeCertificateRequest;
import com.fennoza.server.acme.AcmeClientService;
import com.fennoza.server.acme.AcmeException;
import com.fennoza.server.acme.CertificateStore;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.AcmeMessage;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.json.internal.json_simple.JSONObject;
import org.shredzone.acme4j.Session;
import org.slf4j.Logger;
import java.sql.SQLException;

@Path("/acme/")
public class AcmeResource
{

  public static final String DOMAIN_DICT_KEY = "domain";
  public static final String EMAIL_DICT_KEY = "email";
  private static final Logger LOG = Slf4jLoggerManager.getSystemLogger();

  private final CertificateStore certificateStore;
  private final ServerSettingDAO serverSettingDAO;
  private final AcmeClientService acmeService;

  public AcmeResource(@Context CertificateStore certificateStore, @Context ServerSettingDAO serverSettingDAO,
                      @Context AcmeClientService acmeService)
  {
    this.certificateStore = certificateStore;
    this.serverSettingDAO = serverSettingDAO;
    this.acmeService = acmeService;
  }

  /**
   * Checks the domain before the email, so a body missing both reports only the domain.
   */
  @POST @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON) @Path("/cert")
  @RequiresPermission(
          value = Permission.PermissionType.MANAGE_SSL,
          targetType = TargetedPrincipals.TargetType.SYSTEM)
  public Response retrieveCertificate(JSONObject jsonObject) throws SQLException
  {
    try
    {

      // Both values are cast straight to String, and the StringUtils.isEmpty checks below treat a
      // null or "" as missing.
      String domain = (String) jsonObject.get(DOMAIN_DICT_KEY);
      String email = (String) jsonObject.get(EMAIL_DICT_KEY);

      if (StringUtils.isEmpty(domain))
      {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(new AcmeMessage("Request to obtain certificate was missing domain.")).build();
      }
      if (StringUtils.isEmpty(email))
      {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(new AcmeMessage("Request to obtain certificate was missing email.")).build();
      }

      // A new Session is built for each request. The service's result is not used here, so success
      // is known only from the absence of an AcmeException.
      acmeService.getCertificate(new AcmeCertificateRequest(domain, email),
                                 new Session("acme://letsencrypt.org"));
    }
    catch (AcmeException e)
    {
      // Uses the cause's message when there is one. For example, an AcmeException wrapping an
      // IOException reports the IOException's message.
      String message = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
      return Response.status(Response.Status.BAD_REQUEST).entity(new AcmeMessage(message)).build();
    }
    return Response.ok().build();
  }
}
