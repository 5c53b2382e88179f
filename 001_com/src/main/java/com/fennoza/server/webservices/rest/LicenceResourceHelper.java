/*
 * Holds the licence logic behind the licence REST resource, receiving all its collaborators as
 * arguments. createRequest and getClusterHostIds both read every cluster node from the DAO and
 * derive a hardware fingerprint per node through getFingerPrint. uploadLicenceFile reads the
 * uploaded licence text and runs checks in a fixed order, throwing a RestErrorException with a
 * specific key at the first failure. The order is: empty file, no-crypto licence under FIPS
 * enforcement, start date not yet reached, then full validation against the cluster's host ids.
 * Validator messages are mapped to stable error keys by exact text.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.data.model.dao.ClusterNodeDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.licensing.LicenceException;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.webservices.rest.model.hardware.HardwareFingerprint;
import com.fennoza.server.webservices.rest.model.licence.LicenseRequest;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.rlm.ValidationResult;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataParam;

public class LicenceResourceHelper
{
    public LicenseRequest createRequest(boolean includeAnonymousStats, LicenceManager licenceManager, ClusterNodeDAO clusterNodeDAO)
    {
        try
        {
            // The DAO returns a Set, so the order of the hardware list follows that set's
            // iteration order.
            Set<ServerInfo> clusterServers = clusterNodeDAO.list();
            List<HardwareFingerprint> reportedHardware = clusterServers
                    .stream()
                    .map(serverInfo->getFingerPrint(serverInfo, includeAnonymousStats))
                    .collect(Collectors.toList());

            LicenseRequest licenseRequest = new LicenseRequest();
            licenseRequest.setHardware(reportedHardware);
            licenseRequest.setReference(licenceManager.getCounts().getReference());

            return licenseRequest;
        }
        catch (Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Caught exception while trying to generate licence request.", e);
            // Any failure, from the DAO or while building fingerprints, becomes a 500 with the
            // generic "internal_server_error" key.
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "internal_server_error");
        }
    }

    public List<String> getClusterHostIds(ClusterNodeDAO clusterNodeDAO)
    {
        try
        {
            Set<ServerInfo> clusterServers = clusterNodeDAO.list();
            List<String> hostIds = clusterServers
                    .stream()
                    .map(serverInfo->getFingerPrint(serverInfo, false).getHostId())
                    .collect(Collectors.toList());
            return hostIds;
        }
        catch (Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Caught exception while trying to generate host ids.", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "internal_server_error");
        }
    }

    private HardwareFingerprint getFingerPrint(ServerInfo serverInfo, boolean includeAnonymousStats)
    {
        HardwareFingerprint ret = new HardwareFingerprint();
        ret.setHostId(serverInfo.getHostId());
        ret.setNodeId(serverInfo.uuid.toString());
        // Hardware info is attached only when anonymous stats were requested. Otherwise the
        // fingerprint carries just the host id and the node UUID.
        if (includeAnonymousStats) ret.setAnonymousHardwareInfo(serverInfo.getHardwareInfo());
        return ret;
    }

    public Response uploadLicenceFile(@FormDataParam("file") InputStream licenceFileInputStream,
                                      LicenceManager licenceManager,
                                      ClusterServer clusterServer,
                                      ClusterNodeDAO clusterNodeDAO,
                                      ServerSettingDAO serverSettingDAO) {
        try
        {
            // The whole stream is read into one string before any check runs.
            String licence = IOUtils.toString(licenceFileInputStream);
            if (StringUtils.isEmpty(licence))
            {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", Collections.singletonList("licence_empty_file"));
            }

            // The FIPS setting is read only for no-crypto licences. A database error there
            // surfaces as SQLException and becomes the 500 below.
            if (LicenceManager.isNoCrypto(licence) && serverSettingDAO.getFipsEnforce())
            {
                throw RestErrorException.build(Response.Status.CONFLICT,
                                               "validation_failed",
                                               Collections.singletonList("licence_no_crypto_fips_mismatch"));
            }
            if (!licenceManager.isLicenceCurrent(licence))
            {
                Slf4jLoggerManager.getSystemLogger().warn("licence file start date was in the future - rejected");
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", Collections.singletonList("licence_not_valid_yet"));
            }

            // When clusterNodeDAO is null, as for an ignoreHostId upload, null is passed instead
            // of the cluster's host ids.
            ValidationResult validationResult = licenceManager.getCounts()
                                                              .validate(licence,
                                                                                          null,
                                                                                                   clusterNodeDAO == null?null:getClusterHostIds(clusterNodeDAO));
            if (!validationResult.isLicenseValid())
            {
                // A set is used, so messages mapping to the same key are reported once. For
                // example, two unrecognised messages both become "licence_file_invalid" and appear
                // a single time.
                Set<String> validationErrors = new HashSet<>();
                for (String errorMessage : validationResult.getValidationMsgs())
                {
                    Slf4jLoggerManager.getSystemLogger().error("Licence file error: {}", errorMessage);
                    validationErrors.add(translateValidationError(errorMessage));
                }
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", validationErrors);
            }
        }
        catch (LicenceException e)
        {
            Slf4jLoggerManager.getSystemLogger().error("Error when uploading licence file:", e);
            // LicenceException is reported to the client as an invalid file (400), not as a server
            // error.
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", Collections.singletonList("licence_file_invalid"));
        }
        catch (IOException | SQLException e)
        {
            Slf4jLoggerManager.getSystemLogger().error("Error when uploading licence file:", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error");
        }
        // Reached only when every check passed, returning an empty 200.
        return Response.ok().build();
    }

    /**
     * Matches the validator's message text exactly. For example, "Licence is a trial and has
     * expired" becomes "licence_trial_expired", and any wording not listed falls back to
     * "licence_file_invalid".
     */
    private String translateValidationError(String validationError)
    {
        switch (validationError)
        {
            case "Licence is a trial and has expired":
                return "licence_trial_expired";
            case "Maintenance include in this licence does not cover this version":
                return "licence_maintenance_expired";
            case "HostId does not correspond to any servers in this cluster":
                return "licence_unknown_host_id";
            default:
                return "licence_file_invalid";
        }
    }

    /**
     * Runs the cluster licence notification on a new thread after sleeping 2000 ms, so the caller
     * is not delayed. If the thread is interrupted during the sleep, the stack trace is printed
     * and no notification is sent.
     */
    private void delayedAsyncNotifyLicenceUpdate(ClusterServer clusterServer)
    {
        // Notify listeners of the update after a short delay
        new Thread(() -> {
            try
            {
                Thread.sleep(2000);
                clusterServer.notifyLicenceUpdate();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }).start();
    }
}
