/*
 * Builds the list of external archive configurations an encoder supports. The encoder's
 * capabilities give an array of archive names; each name is looked up as a classpath resource and
 * parsed as a JSON object, and the parsed objects are returned as a JSON array text. Names with no
 * resource or with content that fails to parse are left out, and an encoder without the capability
 * gets "[]".
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.InputStream;
import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONObject;

@RequestScoped
public class EncoderSupportedArchivesResource
{
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @RequiresPermission(value = Permission.PermissionType.MONITOR_ENCODERS, targetType = TargetedPrincipals.TargetType.ENCODER)
  public Response getSupportedExternalArchives(@Context EncoderCapabilities encoderCapabilities)
  {
    JSONArray responseArray = new JSONArray();
    Optional<JSONArray> supportedArchivesOptional = encoderCapabilities.getSupportedExternalArchives();

    // Without the capability the empty array is returned unchanged.
    if(supportedArchivesOptional.isPresent())
    {
      for(int i = 0; i < supportedArchivesOptional.get()
                                                  .length(); i++)
      {
        Optional<JSONObject> archiveOptional = getArchive(supportedArchivesOptional.get()
                                                                                    .optString(i));

        if(archiveOptional.isPresent())
        {
          responseArray.put(archiveOptional.get());
        }
      }
    }

    return Response.ok()
                   .entity(responseArray.toString())
                   .build();
  }

  public Optional<JSONObject> getArchive(String archiveName)
  {
    // The name is put straight into the path, so a name "foo" is read from
    // "/external_archives/foo.conf" at the classpath root.
    InputStream stream = EncoderSupportedArchivesResource.class.getResourceAsStream(String.format("/external_archives/%s.conf", archiveName));
    JSONObject archiveConfig = null;

    if(stream != null)
    {
      try
      {
        // The lines are joined with newlines and parsed as one JSON object; any exception while
        // reading or parsing is logged and falls through to the empty result.
        archiveConfig = new JSONObject(StringUtils.join(IOUtils.readLines(stream), '\n'));

        return Optional.of(archiveConfig);
      }
      catch(Exception e)
      {
        Slf4jLoggerManager.getSystemLogger().error("Error reading external archive config", e);
      }
    }

    return Optional.empty();
  }
}
