/*
 * Answers GET /ping with the JSON string "PONG" and copies the request's Origin header into the
 * CORS allow-origin header.
 */
package com.fennoza.server.webservices.rest.unlicensed;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

public class RestServerResource
{
  @Path("/ping")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public String ping(@Context ContainerRequestContext crc, @Context HttpServletResponse response)
  {
    response.setHeader("Access-Control-Allow-Origin", crc.getHeaderString("origin"));
    return "\"PONG\"";
  }
}
