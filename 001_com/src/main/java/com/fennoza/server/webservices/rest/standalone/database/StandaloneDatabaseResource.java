/*
 * Serves the standalone PostgreSQL server's REST endpoints: cluster status, pairing settings,
 * pairing requests, test details and a ping. Pairing state is read and changed only through
 * BootstrapDatabase's static methods, so both pairingConfig endpoints and both pair endpoints
 * share that one state. A successful POST to pair does not change the cluster here. It builds a
 * message carrying the caller's ACLs and sends it to the leader through PgFlockFactory's messaging
 * service. Both pair endpoints answer 403 while pairing is disabled and 401 on a wrong code,
 * checked in that order.
 */
package com.fennoza.server.webservices.rest.standalone.database;

import com.fennoza.postgres.bean.cluster.PgClusterStatus;
import com.fennoza.postgres.bean.message.AddStandbyClusterMessage;
import com.fennoza.postgres.bean.message.AddToAclClusterMessage;
import com.fennoza.server.BootstrapDatabase;
import com.fennoza.server.ConfigureServer;
import com.fennoza.server.PgFlockFactory;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.security.FipsModuleLoader;
import com.fennoza.server.webservices.rest.EnhancedPgClusterStatus;
import com.fennoza.server.webservices.rest.model.ServerStatusInfo;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.io.IOException;

/**
 * Handles the REST service.
 */
@Path("/")
public class StandaloneDatabaseResource
{
    @Context
    private ClusterServer m_cluster_server;

    /**
     * Returns the status of the local database cluster.
     *
     * @return Local cluster status, with version and FIPS support.
     */
    @Path("/status")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public PgClusterStatus getStatus()
    {
    	// Wraps the local cluster's status so that version and FIPS fields can be added, while
    	// callers still see the declared PgClusterStatus type.
    	EnhancedPgClusterStatus status = new EnhancedPgClusterStatus(PgFlockFactory.getLocalCluster().status());
    	
    	status.setVersion(VersionInfo.getVersion());
    	status.setFipsSupported(FipsModuleLoader.isFipsBuild());

    	return status;
    }

    @Path("/pairingConfig")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public PairingConfig getPairingConfig()
    {
    	PairingConfig config = new PairingConfig();
    	
    	// Lockdown is checked first: when locked down, enabled and code are never set, so a
    	// locked-down server never returns the pairing code, and the code is also only returned
    	// while pairing is enabled.
    	config.setLockedDown(BootstrapDatabase.isDatabaseLockedDown());
    	
    	if (!config.isLockedDown()) {
    		config.setEnabled(BootstrapDatabase.isDatabasePairingEnabled());
    		if (config.isEnabled()) {
    			config.setCode(BootstrapDatabase.getDatabasePairingCode());
    		}
    	}
    	
    	return config;
    }
    
    @Path("/pairingConfig")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public PairingConfig setPairingConfig(PairingConfig config) throws IOException
    {    	
    	// Lockdown takes precedence, so a body with both flags true only locks down. A body with
    	// both false changes nothing, and the body's code field is never read.
    	if (config.isLockedDown()) {
    		BootstrapDatabase.lockDownDatabase();
    	} else if (config.isEnabled()) {
    		BootstrapDatabase.enableDatabasePairing();
    	}
    	
    	// Replies with the state re-read from BootstrapDatabase rather than the submitted body, so
    	// the caller sees the code the server now holds.
    	return getPairingConfig();
    }
    
    @Path("/pair")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response doPair(PairingRequest request)
    {    	
    	if (BootstrapDatabase.isDatabasePairingEnabled()) {
    		// The stored code's equals is called with the request value, so a request with a null
    		// code simply does not match and gets 401.
    		if (BootstrapDatabase.getDatabasePairingCode().equals(request.getCode())) {
    			// A request carrying a local database is added as a standby, with ACLs looked up
    			// for that database's IP. Otherwise only ACLs for the request's address are sent
    			// to the leader.
    			if (request.getLocalDatabase()!=null) {
        			AddStandbyClusterMessage message = new AddStandbyClusterMessage();
        			message.setCluster(request.getLocalDatabase());
        			message.setAcls(PgFlockFactory.getAclsFor(request.getLocalDatabase().getIp()));
        			PgFlockFactory.getMessagingService().sendToLeader(message);
        		} else {
        			AddToAclClusterMessage message = new AddToAclClusterMessage();        		
        			message.setAcls(PgFlockFactory.getAclsFor(request.getAddress()));
        			PgFlockFactory.getMessagingService().sendToLeader(message);
        		}
    			    			
    			return Response.ok().build();
    		} else {
    			return Response.status(Response.Status.UNAUTHORIZED).build();
    		}
    	} else {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
    }
    
    @Path("/pair")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPairSettings(@QueryParam("pairingCode") String code)
    {
    	if (BootstrapDatabase.isDatabasePairingEnabled()) {
    		if (BootstrapDatabase.getDatabasePairingCode().equals(code)) {
    			Map<String, String> configuration = new HashMap<String, String>();
    			// Copies each property named in JOIN_CLUSTER_PARAMS into the reply map, keyed by
    			// the property name. A HashMap keeps no key order in the JSON.
    			ConfigureServer.JOIN_CLUSTER_PARAMS.forEach(p -> configuration.put(p, Configuration.getProperty(p)));
    			return Response.status(Response.Status.OK).entity(configuration).build();
    		} else {
    			return Response.status(Response.Status.UNAUTHORIZED).build();
    		}
    	} else {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
    }
    
    @Path("/test-details")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public TestDetails getTestDetails()
    {
        // A non-numeric pg_sql_port value makes parseInt throw NumberFormatException, and the
        // request fails.
        return new TestDetails(Integer.parseInt(Configuration.getProperty("pg_sql_port")));
    }

    @Path("/server/ping")
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public String ping(@Context ContainerRequestContext crc, @Context HttpServletResponse response)
    {
        // Copies the request's Origin header into the CORS allow-origin header so the sending page
        // can read the reply. The escaped quotes make the body a valid JSON string.
        response.setHeader("Access-Control-Allow-Origin", crc.getHeaderString("origin"));
        return "\"PONG\"";
    }

    @GET
    @Path("/server/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Object getServerStatus()
    {
        final ServerStatusInfo info = new ServerStatusInfo();
        info.databaseType = "PostgreSQL";
        info.local_database_id = PgFlockFactory.getLocalConfig().getId();
        // An anonymous object with one public field makes the JSON nest the info under a "server"
        // key, as in {"server": {...}}.
        return new Object() {
            public ServerStatusInfo server = info;
        };
    }

}
