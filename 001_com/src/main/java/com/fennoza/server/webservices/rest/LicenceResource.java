/*
 * Serves the licensing REST endpoints: a liveness check, the list of licence editions, generation
 * of a licence request for the cluster, upload of a licence file and a summary of licence usage.
 * Request generation and upload are delegated to LicenceResourceHelper, passing it the injected
 * licence manager and DAOs, and a successful upload is followed by a cluster notification. The
 * usage summary is assembled here from the licence manager's product pools and counts. It yields
 * one row per licensed edition, one for viewers and one per licence extension. Request and upload
 * require EDIT_SERVER_SETTINGS on the system, while the other endpoints carry no permission
 * annotation.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.data.model.dao.ClusterNodeDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.licensing.LicenceEdition;
import com.fennoza.server.licensing.LicenceExtension;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.licensing.LicencePool;
import com.fennoza.utils.rlm.Product;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.licence.LicenceExtensionInfo;
import com.fennoza.server.webservices.rest.model.licence.LicenceInfo;
import com.fennoza.server.webservices.rest.model.licence.LicenceState;
import com.fennoza.server.webservices.rest.model.licence.LicenseRequest;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class LicenceResource
{
    @Context private LicenceManager m_licence_manager;
    @Context private ClusterServer m_cluster_server;
    @Context private TargetedPrincipals m_targeted_principals;
    /**
     * Stateless helper that holds the request and upload logic. This resource supplies all
     * collaborators to it as arguments.
     */
    @Context private LicenceResourceHelper mLicenceResourceHelper;
    @Context private ClusterNodeDAO m_cluster_node_dao;
    @Context private ServerSettingDAO m_server_settings_dao;

    /**
     * A method to check that the application server is up.
     *
     * @return A response indicating that the server is online.
     */
    @GET
    @Path("/test")
    @Produces("text/plain")
    public Response test()
    {
        return Response.ok().build();
    }

    /**
     * A method to return all the licence types that we have available
     *
     * @return An array of all the licence types.
     */
    @GET
    @Path("/types")
    @Produces("application/json")
    public LicenceEdition[] getTypes()
    {
        return LicenceEdition.copyValues();
    }

    /**
     * A method which creates a request consisting of all the hardware details and hostids for
     * all the cluster nodes.
     *
     * @return The response consisting of all the cluster hosts hardware and their hostids
     */
    @GET
    @Path("/request")
    @Produces("application/json")
    @RequiresPermission(value = PermissionType.EDIT_SERVER_SETTINGS, targetType = TargetType.SYSTEM)
    public LicenseRequest createRequest(@DefaultValue("true") @QueryParam("includeAnonymousStats") boolean includeAnonymousStats)
    {
        // The helper lists every cluster node and turns any failure into a 500 with the
        // "internal_server_error" key. The query parameter defaults to true, so hardware details
        // are included unless the caller opts out.
        return mLicenceResourceHelper.createRequest(includeAnonymousStats, m_licence_manager, m_cluster_node_dao);
    }

    @POST
    @Path("/upload")
    @Consumes("multipart/form-data")
    @Produces("application/json")
    @RequiresPermission(value = PermissionType.EDIT_SERVER_SETTINGS, targetType = TargetType.SYSTEM)
    public Response uploadLicenceFile(@Context LicenceManager licenceManager,
                                      @FormDataParam("file") InputStream licenceFileInputStream,
                                      @QueryParam("ignoreHostId") @DefaultValue("false") boolean ignoreHostId)
    {
        // With ignoreHostId set, a null DAO is passed, and the helper then sends no cluster host
        // ids to validation. Note the injected m_licence_manager is used, not the licenceManager
        // method parameter.
        Response resp = mLicenceResourceHelper.uploadLicenceFile(licenceFileInputStream, m_licence_manager, m_cluster_server,
                ignoreHostId ? null:m_cluster_node_dao, m_server_settings_dao);
        // Reached only when the helper returns normally. Every rejection in the helper is thrown,
        // so a refused licence never triggers a cluster notification.
        m_cluster_server.notifyLicenceUpdate();
        return resp;
    }

    @GET
    @Path("/available")
    @Produces("application/json")
    public LicenceState getAvailable()
    {
        // Pools are fetched once, so every edition and extension row reads from the same map.
        List<LicenceInfo> licenceInfo = new LinkedList<>();
        Map<Product, LicencePool> allPools = m_licence_manager.getAllPools();
        for (LicenceEdition licenceEdition : LicenceEdition.copyValues())
        {
            // UNLICENSED gets no row in the summary.
            if (licenceEdition != LicenceEdition.UNLICENSED)
            {
                LicenceInfo encoderLicenceInfo = new LicenceInfo(licenceEdition);
                // The pool is keyed by the product of whichever edition fromTypes returns for this
                // edition's class and level, not by the edition itself.
                LicencePool licencePool = allPools.get(LicenceEdition.fromTypes(licenceEdition.getLicenceClass(),
                                                                                licenceEdition.getLevel()).getProduct());
                // A single missing pool aborts the whole summary with a 500 that names the
                // edition's identifier.
                if (licencePool == null) throw new ServerErrorException("Missing licence pool: " + licenceEdition.getIdentifier(),
                                                                        Response.Status.fromStatusCode(500));
                encoderLicenceInfo.setTotal(licencePool.getTotal());
                encoderLicenceInfo.setAllocated(licencePool.getAllocated());
                encoderLicenceInfo.setMaxLicencesPerDevice(licenceEdition.getMaxLicencesPerDevice());
                // The edition's licence count is reported as the minimum number of licences per
                // device.
                encoderLicenceInfo.setMinLicencesPerDevice(licenceEdition.getLicenceCount());
                encoderLicenceInfo.setEncoder(true);
                encoderLicenceInfo.setAllowedExtenstions(LicenceExtension.extensionNamesFor(licenceEdition));
                licenceInfo.add(encoderLicenceInfo);
            }
        }

        // The viewer row has no edition behind it. Its total comes from the counts object, while
        // its allocation is counted separately by the licence manager, and it is flagged as not an
        // encoder licence.
        LicenceInfo viewerLicenceInfo = new LicenceInfo();
        viewerLicenceInfo.setName("Viewer");
        viewerLicenceInfo.setTotal(m_licence_manager.getCounts().getViewerLicenceTotal());
        viewerLicenceInfo.setAllocated(m_licence_manager.countViewerLicences());
        viewerLicenceInfo.setEncoder(false);
        licenceInfo.add(viewerLicenceInfo);

        List<LicenceExtensionInfo> licenceExtensionInfos = new LinkedList<>();
        // One row is added per licence extension, each with allocation and total read from the
        // pool for that extension's product.
        for (LicenceExtension licenceExtension : LicenceExtension.getAll())
        {
            LicenceExtensionInfo licenceExtInfo = new LicenceExtensionInfo(licenceExtension);
            LicencePool licencePool = allPools.get(licenceExtension.getProduct());
            licenceExtInfo.setAllocated(licencePool.getAllocated());
            licenceExtInfo.setTotal(licencePool.getTotal());
            licenceExtensionInfos.add(licenceExtInfo);
        }
        // Reference, state summary and state details are all read from the licence manager's
        // counts object.
        return new LicenceState(licenceInfo,
                                licenceExtensionInfos,
                                m_licence_manager.getCounts().getReference(),
                                m_licence_manager.getCounts().getStateSummary(),
                                m_licence_manager.getCounts().getStateDetails());

    }
}
