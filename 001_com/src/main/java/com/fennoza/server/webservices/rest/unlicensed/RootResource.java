/*
 * Root of the unlicensed API. /server and /licence are sub-resource locators that return classes,
 * which Jersey then instantiates and injects for each request.
 */
package com.fennoza.server.webservices.rest.unlicensed;

import javax.ws.rs.Path;

import org.glassfish.jersey.server.ResourceConfig;

@Path("/")
public class RootResource extends ResourceConfig
{
  @Path("/server")
  public Class<RestServerResource> serverResource()
  {
    return RestServerResource.class;
  }

  @Path("/licence")
  public Class<UnlicensedLicenceResource> licenceResource()
  {
    return UnlicensedLicenceResource.class;
  }  
}
