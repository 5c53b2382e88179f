/*
 * Serves REST endpoints for database maintenance: creating, listing and deleting backup files,
 * flagging a backup for restore, counting the cluster nodes that answer a ping, and starting or
 * querying a database archive. Each request gets its own instance, and Jersey supplies the
 * collaborators through the constructor. Backup work goes to the backup manager, node counts to
 * the cluster server and archives to the archive service. Most endpoints are guarded by a
 * permission annotation, but the backup listing checks permissions itself because either of two
 * permissions is enough. A restore runs in a fixed order: the single-node check, then flagging the
 * file, then the cluster update, then shutdown.
 */
package com.fennoza.server.webservices.rest;

import static com.fennoza.protocol.security.access_control.Permission.PermissionType.BACKUP_DATABASE;
import static com.fennoza.protocol.security.access_control.Permission.PermissionType.DATABASE_EXPORT;
import static com.fennoza.protocol.security.access_control.Permission.PermissionType.RESTORE_DATABASE;
import static com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType.SYSTEM;

import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.utils.rest.RestErrorException;
import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.server.Bootstrap;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.cams.data.CamsPermissions;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.data.archive.DatabaseArchiveService;
import com.fennoza.server.logging.model.beans.PermissionDeniedMetaData;
import com.fennoza.server.logging.model.beans.RestAPIRequestMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.webservices.data.DatabaseBackupException;
import com.fennoza.server.webservices.data.DatabaseBackupManager;
import com.fennoza.server.webservices.data.DatabaseBackupManager.BackupType;
import com.fennoza.server.webservices.rest.filters.PermissionsCheck;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.SneakyThrows;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.FileNotFoundException;

/**
 * Rest apis related to database maintenance
 */
@RequestScoped
@PermissionsCheck
public class ServerDatabaseResource {

    /**
     * Performs every backup file operation here: creating, listing, deleting and flagging for
     * restore.
     */
    private final DatabaseBackupManager m_dbbm;
    private final ContainerRequestContext m_request;
    private final JWTManager m_jwt_manager;
    private final NetworkServer m_server;
    private final CamsPermissions m_cams_permissions;
    /**
     * Supplies the node list and ping checks behind the online count, and receives the
     * restore-mode status update.
     */
    private final ClusterServer m_cluster_server;
    /**
     * Writes archives to a stream and reports archive progress for the two archive endpoints.
     */
    private final DatabaseArchiveService m_archive_tool;
    private final SecurityContext securityContext;
    private final AccessControlProvider accessControlProvider;

    /**
     * Jersey builds a new instance for each request and injects every argument from the request
     * context.
     */
    public ServerDatabaseResource(@Context DatabaseBackupManager dbbm,
                                  @Context ContainerRequestContext request,
                                  @Context NetworkServer server,
                                  @Context JWTManager jwt_manager,
                                  @Context CamsPermissions cams_permissions,
                                  @Context ClusterServer cluster_server,
                                  @Context DatabaseArchiveService archive_service,
                                  @Context SecurityContext securityContext,
                                  @Context AccessControlProvider accessControlProvider) {
        m_dbbm = dbbm;
        m_request = request;
        m_jwt_manager = jwt_manager;
        m_server = server;
        m_cams_permissions = cams_permissions;
        m_cluster_server = cluster_server;
        m_archive_tool = archive_service;
        this.securityContext = securityContext;
        this.accessControlProvider = accessControlProvider;
    }

    /**
     * Creates a backup on the server
     *
     * @param session  session used to send the maintenance events
     * @param postData json data holding the backup name
     * @return CREATED once the backup has been made
     */
    @RequiresPermission(value = BACKUP_DATABASE, targetType = SYSTEM)
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createBackup(@Context InternalControlSession session,
                                 JSONObject postData) {
        try {
            // The config database client is built before the name is read, so it exists even when
            // the body turns out to be invalid.
            String configDbUrl = Configuration.getProperty("configdb_url_prefix");
            ConfigDbClient configDbClient = new ConfigDbClient(configDbUrl, JSONObject.class);
            String backupName = postData.getString("backup_name");
            // Validation happens before the start event is sent, so a rejected name produces no
            // maintenance events at all.
            validateBackupName(backupName);
            session.sendMaintenanceSystemEvent(SystemEvent.SystemEventType.SE_DATABASE_BACKUP_START);
            // The backup runs under a JWT created from the SYSTEM principal's permissions rather
            // than the caller's token, so the manager works with system rights.
            m_dbbm.createBackup(
                    backupName,
                    m_jwt_manager.createJWTFromClaims(m_cams_permissions.createCamsPermissions(RBACPrincipal.SYSTEM),
                            "SYSTEM", 5.256E07F),
                    BackupType.DATABASE,
                    null,
                    configDbClient);
            session.sendMaintenanceSystemEvent(SystemEvent.SystemEventType.SE_DATABASE_BACKUP_SUCCESS);
        } catch (DatabaseBackupException e) {
            // The failure event is sent for every backup error code before that code is mapped to
            // an HTTP status.
            session.sendMaintenanceSystemEvent(SystemEvent.SystemEventType.SE_DATABASE_BACKUP_FAILURE);
            switch (e.m_error) {
                case "backup_storage_error":
                case "export_failed":
                    throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
                case "backup_exists_on_server":
                    throw new WebApplicationException(Response.Status.CONFLICT);
            }
        } catch (JSONException e) {
            // Reached when "backup_name" is missing or is not a string, so a malformed body
            // becomes 400.
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        return Response.status(Response.Status.CREATED).build();
    }

    /**
     * Ensure the name only uses letters, digits, '-' and '_'
     *
     * @param backupName name of the backup to check
     */
    private void validateBackupName(String backupName) {
        // The pattern uses '*', so an empty name also passes; a name such as "nightly_01" passes,
        // and "../x" fails on '.' and '/'.
        if (!backupName.matches("^[a-zA-Z0-9-_]*$")) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Returns the backups available on the server
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response listBackups() {
        // The principal set by the security layer is cast to RBACPrincipal, and its permissions
        // are checked against the SYSTEM target.
        RBACPrincipal user = (RBACPrincipal) securityContext.getUserPrincipal();
        // Access is denied only when the caller holds neither RESTORE_DATABASE nor
        // BACKUP_DATABASE; either one alone is enough to list.
        if (!accessControlProvider.hasAllPermissions(user, RBACPrincipal.SYSTEM, Collections.singleton(RESTORE_DATABASE)) &&
                !accessControlProvider.hasAllPermissions(user, RBACPrincipal.SYSTEM, Collections.singleton(BACKUP_DATABASE))) {
            // The audit entry names both permissions because the request failed for lacking both
            // of them.
            AuditLog.log(AuditLog.AuditLogType.PERMISSION_DENIED,
                    new PermissionDeniedMetaData(user, new RBACPrincipal[]{RBACPrincipal.SYSTEM},
                            new PermissionType[]{RESTORE_DATABASE, BACKUP_DATABASE},
                            new RestAPIRequestMetaData(Optional.empty())));
            throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_denied");
        }
        // Only entries whose filename ends with ".dbackup" are returned, so other files held by
        // the manager are not listed.
        return Response.status(Response.Status.OK)
                .entity(
                        m_dbbm.getAvailableBackups()
                                .stream()
                                .filter(f -> f.filename.endsWith(".dbackup"))
                                .collect(Collectors.toList())
                )
                .build();
    }

    /**
     * Removes a specific backup from the system.
     *
     * @param filename name of the backup file
     */
    @DELETE
    @Path("/{filename}")
    @RequiresPermission(value = BACKUP_DATABASE, targetType = SYSTEM)
    public Response deleteBackup(@PathParam("filename") String filename) {
        try {
            // The filename comes straight from the path segment; the manager decides whether it
            // names a valid backup.
            m_dbbm.deleteBackup(filename);
        } catch (DatabaseBackupException e) {
            switch (e.m_error) {
                case "invalid_backup_file":
                    // An "invalid_backup_file" error is reported as 404, so clients see an unknown
                    // backup as missing.
                    throw new WebApplicationException(Response.Status.NOT_FOUND);
                case "unknown_error":
                    throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
            }
        }
        // ACCEPTED is returned once the manager call completes without error.
        return Response.status(Response.Status.ACCEPTED).build();
    }

    /**
     * Flags a backup for restore and shuts this node down; it is rejected with 400 when more than
     * one node answers a ping.
     */
    @PUT
    @RequiresPermission(value = RESTORE_DATABASE, targetType = SYSTEM)
    @Produces(MediaType.APPLICATION_JSON)
    public Response restoreDatabase(JSONObject putData) {
        /// If more than one node is online, reject import
        long availableServers;
        // The count is assigned inside the condition so the same value can appear in the warning
        // without pinging every node a second time.
        if ((availableServers = getAvailableServers()) > 1) {
            Slf4jLoggerManager.getSystemLogger().warn("Firmware restore rejected - {} nodes online, expected 1", availableServers);
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "more_than_one_online_node");
        }
        boolean import_flag;
        try {
            /// Flag the backup file for restore
            import_flag = m_dbbm.addBackupFlag(putData.getString("file_name"));
        } catch (DatabaseBackupException e) {
            // Any backup manager error while flagging is reported as a missing file.
            throw RestErrorException.build(Response.Status.NOT_FOUND, "missing_file");
        } catch (org.json.JSONException e) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "json_error");
        }

        // A false result from the manager means flagging failed without an exception, which is
        // answered with a bare 500.
        if (import_flag) {
            /// If successful, trigger shutdown
            JSONObject update = new JSONObject();

            /// Tell the cluster that a restore is pending
            update.put("restore_mode", true);
            // The cluster status update is sent before shutdown so that the rest of the cluster
            // hears that a restore is pending while this node is still up.
            m_cluster_server.sendClusterStatusUpdate(update);

            /// Shut down the server
            Bootstrap.shutdown(3000L, 0);
            return Response.status(Response.Status.ACCEPTED).build();
        } else {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/online")
    public Response getAvailableServerCount() {
        // Returns a body such as {"server_count": 1}, using the same count that the restore check
        // uses.
        JSONObject output = new JSONObject();
        try {
            output.put("server_count", getAvailableServers());
        } catch (org.json.JSONException e) {
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "json_error");
        }
        return Response.status(Response.Status.OK)
                .entity(output.toString())
                .build();
    }

    /**
     * Pings each known server one after another and counts the ones that answer, so the call takes
     * as long as all the pings together.
     */
    private long getAvailableServers() {
        return m_cluster_server.getServers()
                .stream()
                .filter(s -> m_cluster_server.pingNode(s.uuid))
                .count();
    }

    @SneakyThrows
    @POST
    @Path("/archive")
    @RequiresPermission(value = DATABASE_EXPORT, targetType = SYSTEM)
    public Response createArchive() throws FileNotFoundException {
        File archive_directory = new File(Configuration.getProperty("db_archive_dir"));
        if (!archive_directory.exists()) {
            // mkdir creates only the last path element, so the parent of the configured directory
            // has to exist already.
            archive_directory.mkdir();
        }
        // The archive is named after the current time in milliseconds plus ".zip", so archives
        // created at different times get different files.
        File archive_out = new File(archive_directory, System.currentTimeMillis() + ".zip");
        // The stream is passed to the archive service, which writes the archive and is responsible
        // for what happens to it afterwards.
        m_archive_tool.archiveTo(new FileOutputStream(archive_out));
        return Response.ok().build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/archive")
    @RequiresPermission(value = DATABASE_EXPORT, targetType = SYSTEM)
    public Response getArchiveStatus() {
        // Returns whatever status object the archive service currently holds, for example to
        // follow an archive that is still being written.
        return Response.ok().entity(m_archive_tool.getStatus()).build();
    }

}
