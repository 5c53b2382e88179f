/*
 * Exposes REST endpoints that list, delete and import domain backups held by
 * DatabaseBackupManager, limited to files ending in .dombackup and requiring the IMPORT_DOMAIN
 * system permission. Backup-manager error codes are translated into HTTP statuses. Each successful
 * delete or import is written to the audit log as a DOMAIN_CHANGE with the caller's principal and
 * request. An import first builds a JWT from the requesting principal's CAMS permissions and hands
 * it, with the target domain name, to the restore.
 */
package com.fennoza.server.webservices.rest;

import static javax.ws.rs.core.Response.Status.ACCEPTED;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CONFLICT;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_ACCEPTABLE;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.OK;

import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.cams.data.CamsPermissions;
import com.fennoza.server.logging.model.beans.DomainBackupChangeMetaData;
import com.fennoza.server.webservices.data.DatabaseBackupException;
import com.fennoza.server.webservices.data.DatabaseBackupManager;
import com.fennoza.server.webservices.data.DatabaseBackupManager.BackupType;
import com.fennoza.server.webservices.rest.filters.PermissionsCheck;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.util.RBACSecurityContext;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.AuditLog.AuditLogType;

import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONException;
import org.json.JSONObject;

@RequestScoped
@PermissionsCheck
public class DomainImportResource
{
    private final DatabaseBackupManager m_dbbm;
    /**
     * Supplies the principal that importDatabaseExport reads from the context_owner_principal
     * property.
     */
    private final ContainerRequestContext m_request;
    private final JWTManager m_jwt_manager;
    private final NetworkServer m_server;
    private final CamsPermissions m_cams_permissions;

    /**
     * Used only to find the principal for audit entries; a null context is tolerated and gives an
     * entry with no principal.
     */
    @Context
    private RBACSecurityContext securityContext;
    
    @Context
    private HttpServletRequest request;
    
    @Inject
    public DomainImportResource(DatabaseBackupManager dbbm, ContainerRequestContext cntx, 
    							NetworkServer server, JWTManager jwtmgr, CamsPermissions cam_permissions)
    {
        m_dbbm = dbbm;
        m_request = cntx;
        m_jwt_manager = jwtmgr;
    	m_server = server;
        m_cams_permissions = cam_permissions;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.IMPORT_DOMAIN, targetType = TargetType.SYSTEM)
    public Response listExports()
    {
        // Filters the manager's backup list down to domain backups by file name suffix and returns
        // them as the JSON entity with status 200.
        return Response.status(OK).entity(m_dbbm.getAvailableBackups().stream().filter(b -> b.filename.endsWith(".dombackup")).collect(Collectors.toList())).build();
    }

    @DELETE
    @Path("/{filename}")
    @RequiresPermission(value = PermissionType.IMPORT_DOMAIN, targetType = TargetType.SYSTEM)
    public Response deleteExport(@PathParam("filename") String a_filename) {
        try {
        	// The suffix check keeps this endpoint to domain backups; it throws a
        	// WebApplicationException, which the DatabaseBackupException catch below does not
        	// intercept.
        	if (!a_filename.endsWith(".dombackup"))
        	{
        		throw new WebApplicationException(BAD_REQUEST);
        	}
            m_dbbm.deleteBackup(a_filename);
        }
        catch (DatabaseBackupException e)
        {
            switch (e.m_error)
            {
                // invalid_backup_file maps to 404 and unknown_error to 500.
                case "invalid_backup_file":
                    throw new WebApplicationException(NOT_FOUND);
                case "unknown_error":
                    throw new WebApplicationException(INTERNAL_SERVER_ERROR);
            }
        }

        // The audit entry records the deleted file name as a single-element set.
        RBACPrincipal principal  = securityContext == null ? null : (RBACPrincipal)securityContext.getUserPrincipal();
        AuditLog.log(AuditLogType.DOMAIN_CHANGE, new DomainBackupChangeMetaData("DELETE_EXPORT", Collections.singleton(a_filename), principal, Optional.ofNullable(request)));
        return Response.status(ACCEPTED).build();
    }

    @PUT
    @RequiresPermission(value = PermissionType.IMPORT_DOMAIN, targetType = TargetType.SYSTEM)
    public Response importDatabaseExport(JSONObject a_import) 
    {
        String filename = null;
        String domain_name = null;

        try 
        {
            // getString throws JSONException for a missing key, which becomes 400.
            filename = a_import.getString("file_name");
            domain_name = a_import.getString("domain_name");

            RBACPrincipal principal = (RBACPrincipal) m_request.getProperty("context_owner_principal");
            // The JWT is built from the CAMS permissions of the context owner principal, not the
            // security-context principal used for auditing, and before the file name is checked.
            String jwt = m_jwt_manager.createJWTFromClaims(m_cams_permissions.createCamsPermissions(principal), 5.256E07F);

        	if (!filename.endsWith(".dombackup"))
        	{
        		throw new WebApplicationException(BAD_REQUEST);
        	}
            m_dbbm.restoreBackup(filename, BackupType.DOMAIN, jwt, domain_name, principal);
        } 
        catch (DatabaseBackupException e) 
        {        
            // backup_success_partial gives 409 and backup_duplicate_principal gives 406, both
            // returned without an audit entry; any other code becomes 500.
            if (e.m_error.equals("backup_success_partial"))
            {
                return Response.status(CONFLICT).build();
            }
            else if (e.m_error.equals("backup_duplicate_principal"))
            {
                return Response.status(NOT_ACCEPTABLE).build();
            }
            else
                throw new WebApplicationException(INTERNAL_SERVER_ERROR);
        } 
        catch (JSONException e)
        {
            throw new WebApplicationException(BAD_REQUEST);
        }

        RBACPrincipal principal  = securityContext == null ? null : (RBACPrincipal)securityContext.getUserPrincipal();
        // A blank domain name is logged as UNKNOWN; the principal here comes from the security
        // context, not from the request property used for the restore.
        AuditLog.log(AuditLogType.DOMAIN_CHANGE, new DomainBackupChangeMetaData("IMPORT", Collections.singleton(StringUtils.defaultIfBlank(filename, "UNKNOWN")), StringUtils.defaultIfBlank(domain_name, "UNKNOWN"), principal, Optional.ofNullable(request)));
        return Response.status(ACCEPTED).build();
    }
}
