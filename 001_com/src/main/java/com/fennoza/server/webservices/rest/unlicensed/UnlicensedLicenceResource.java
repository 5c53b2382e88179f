/*
 * Exposes licence endpoints for creating a licence request and uploading a licence file. Both hand
 * their work to the injected LicenceResourceHelper together with the injected manager and DAOs.
 * All collaborators come from the binder in RestAPIConfig through @Context fields, so each must be
 * bound there, or its field is not injected. The only logic here is mapping query parameters to
 * helper arguments.
 */
package com.fennoza.server.webservices.rest.unlicensed;

import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.data.model.dao.ClusterNodeDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.webservices.rest.LicenceResourceHelper;
import com.fennoza.server.webservices.rest.model.licence.LicenseRequest;

import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * A new instance is created for each request, so the injected fields are never shared between
 * requests.
 */
@RequestScoped
public class UnlicensedLicenceResource
{
  @Context
  private LicenceManager m_licence_manager;
  
  @Context
  LicenceResourceHelper mLicenceResourceHelper;

  @Context
  private ClusterServer m_cluster_server;

  @Context
  private ClusterNodeDAO m_cluster_node_dao;

  @Context
  private ServerSettingDAO m_server_settings_dao;

  /**
   * Endpoint for the creation of a licence request.
   *
   * @param includeAnonymousStats Indicates that the request has opted-in to sharing anonymous stats.
   * @return The licence request.
   */
  @GET
  @Path("/request")
  @Produces(MediaType.APPLICATION_JSON)
  public LicenseRequest createRequest(@DefaultValue("true") @QueryParam("includeAnonymousStats") final boolean includeAnonymousStats)
  {
    // A missing includeAnonymousStats parameter counts as true, so stats are included unless the
    // caller sends false.
    return mLicenceResourceHelper.createRequest(includeAnonymousStats, m_licence_manager, m_cluster_node_dao);
  }

  /**
   * Upload end point.
   *
   * @param licenceFile Licence file that was posted with the request.
   * @param ignoreHostId if true, the licence is not checked against the cluster nodes' host IDs
   * @return A REST {@link Response} for the upload.
   */
  @POST
  @Path("/upload")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  public Response uploadLicenceFile(@FormDataParam("file") final InputStream licenceFile, @QueryParam("ignoreHostId") @DefaultValue("false") boolean ignoreHostId)
  {
    // ignoreHostId reaches the helper only by passing null in place of the node DAO. It defaults
    // to false, so the DAO is passed unless the caller asks otherwise.
    return mLicenceResourceHelper.uploadLicenceFile(licenceFile, m_licence_manager, m_cluster_server, ignoreHostId ? null : m_cluster_node_dao, m_server_settings_dao);
  }
}
