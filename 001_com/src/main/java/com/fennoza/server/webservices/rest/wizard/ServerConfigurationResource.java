/*
 * Serves the setup wizard's REST endpoints. It checks and applies server configuration posted as
 * JSON, joins or pairs this node with an existing cluster or standalone database, and upgrades an
 * older installation. Posted bodies pass through makeProperties, which validates the local IP and
 * maps JSON keys to configuration properties, including the merged control-port list. checkConfig
 * only applies and probes, while updateConfig persists, joins or pairs, initialises the server and
 * always ends by scheduling a shutdown. The upgrade path renames old Derby directories and records
 * them in availableDbs for getDbUrl, then runs the RBAC conversion on a background thread that
 * removes the upgrade flag file and schedules a shutdown when it completes.
 */
package com.fennoza.server.webservices.rest.wizard;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.server.Bootstrap;
import com.fennoza.server.BootstrapDatabase;
import com.fennoza.server.ConfigurationException;
import com.fennoza.server.ConfigureDatabase;
import com.fennoza.server.ConfigureServer;
import com.fennoza.server.NetworkUtils;
import com.fennoza.server.RBACConverter;
import com.fennoza.server.cluster.ClusterNodeRole;
import com.fennoza.server.cluster.IgniteClusterServer;
import com.fennoza.server.cluster.Port;
import com.fennoza.server.cluster.PortPurpose;
import com.fennoza.server.cluster.PortType;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.defaults.DefaultPolicies;
import com.fennoza.server.data.model.dao.ClusterNodeLicenceDAO;
import com.fennoza.server.data.model.dao.ScramPasswordDAO;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.webservices.rest.util.ClusterUtil;
import com.fennoza.server.webservices.rest.wizard.bean.ConfigurationError;
import com.fennoza.utils.OSUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Server;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.LicenceManager;

@Path( "/" )
public class ServerConfigurationResource
{
    // Body Keys.
    public static final String JOIN_IP = "join_ip";
    public static final String PAIR_IP = "pair_ip";
    public static final String PAIR_CODE = "pair_code";
    public static final String JOIN_INTERNAL_IP = "join_internal_ip";
    /**
     * REMOTE_ADDRESS and LOCAL_ADDRESS are property names written into the Properties, while
     * REMOTE_IP and INTERNAL_IP are the body keys their values are read from; INTERNAL_IP is also
     * read back through Configuration.getProperty when probing.
     */
    public static final String REMOTE_ADDRESS = "remote_address";
    public static final String REMOTE_IP = "remote_ip";
    public static final String LOCAL_ADDRESS = "local_address";
    public static final String JOIN_USER = "join_user";
    public static final String JOIN_PASSWORD = "join_password";
    public static final String INTERNAL_IP = "internal_ip";
    public static final String CLUSTER_TYPE = "cluster_type";
    public static final String ENTERPRISE = "enterprise";
    public static final String STANDARD = "standard";
    public static final String ADMIN_PASSWORD = "admin_password";
    public static final String DISABLE_LEGACY_ENCRYPTION = "disable_legacy_encryption";

    /**
     * These body keys override ports in the configured control_ports list, matched by purpose in
     * getControlPortsFrom: MUX, VIDEO, CONTROL and SECURE_CONTROL respectively.
     */
    public static final String ENCRYPTED_VIEWER_CONTROL_PORT = "encrypted_viewer_control_port";
    public static final String UNENCRYPTED_VIEWER_CONTROL_PORT = "unencrypted_viewer_control_port";
    public static final String ENCODER_PORT = "encoder_port";
    public static final String VIEWER_VIDEO_PORT = "viewer_video_port";

    /**
     * Used only to log a failed configuration upgrade; the other methods log through the system
     * logger from Slf4jLoggerManager.
     */
    private Logger      logger         = LoggerFactory.getLogger( ServerConfigurationResource.class );
    /**
     * Handed to ClusterUtil.scheduleShutdown after a configuration update and after a completed
     * RBAC conversion.
     */
    private Server      server         = null;
    /**
     * Reports upgrade progress to getProgress and performs the conversion started by
     * startDatabaseUpgradeProcess.
     */
    RBACConverter rbacConverter              = null;
    /**
     * Names of databases that renameOldDatabases moved to an _OLD directory; getDbUrl reads it, so
     * the renaming must run first in the same instance.
     */
    private Set<String> availableDbs = new HashSet<>( );

    @Inject
    ServerConfigurationResource( Server server, RBACConverter rbacConverter )
    {
        this.server = server;
        this.rbacConverter = rbacConverter;
    }

    @POST
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.APPLICATION_JSON )
    @Path( "/check-config" )
    public Response checkConfig( JSONObject body )
    {
        try
        {
            // Throws a 400 itself for a bad local IP or malformed JSON, so the remote probes below
            // only run for a well-formed body.
            Properties properties = makeProperties( body );

            // Wrap for early fail-on-error.
            ConfigureServer.configure( properties );

            // The branch depends on the roles: none or empty means a standard join that probes
            // everything, NETWORK_SERVER means an enterprise join without the Postgres port probe,
            // and DATABASE means an enterprise join without the Ignite probes. A role string
            // containing both names matches the NETWORK_SERVER branch first.
            if ( body.has( JOIN_IP )
                    && (!body.has( "cluster_node_roles" ) ||  StringUtils.isEmpty( body.getString( "cluster_node_roles" ) )  ) )
            {
                String joinHost = body.getString( JOIN_IP );
                // An empty Optional means the remote login failed, which is reported as 400
                // failed_remote_login rather than as a probe error.
                Optional<String> token = ClusterUtil.loginToRemote(
                        joinHost,
                        body.getString( JOIN_USER ),
                        body.getString( JOIN_PASSWORD ) );
                if ( !token.isPresent( ) )
                {
                    throw RestErrorException.build( Response.Status.BAD_REQUEST,
                            "failed_remote_login" );
                }
                // Each check yields a stream of errors, and the Optional from checkLocalIp becomes
                // a stream of zero or one. flatMap merges them into one list. All the ClusterUtil
                // calls run as arguments before any result is inspected.
                List<ConfigurationError> errors = Stream.of( ClusterUtil.isStandardCluster( body ),
                        checkLocalIp( body ).map( Stream::of ).orElseGet( Stream::empty ),
                        ClusterUtil.probeFlock( body, token.get( ) ),
                        ClusterUtil.probeIgnite( body, token.get( ) ),
                        ClusterUtil.probeLocal( token.get( ), joinHost, Configuration.getProperty( INTERNAL_IP ), IgniteClusterServer.COMMS_PORT ),
                        ClusterUtil.probeLocal( token.get( ), joinHost, Configuration.getProperty( INTERNAL_IP ), IgniteClusterServer.DISCOVERY_PORT ),
                        ClusterUtil.probeLocal( token.get( ), joinHost, Configuration.getProperty( INTERNAL_IP ), Integer.parseInt( Configuration.getProperty( "pg_sql_port" ) ) )
                ).flatMap( Function.identity( ) ).collect( Collectors.toList() );

                // Any collected error turns the whole check into a 503 whose body is the error
                // list, so the client sees every failure at once.
                if ( errors.size() > 0)
                {
                    return Response.status( Response.Status.SERVICE_UNAVAILABLE ).entity( errors ).build( );
                }
            }
            else if ( body.has( JOIN_IP )
                    && body.getString( "cluster_node_roles" ).contains( ClusterNodeRole.NETWORK_SERVER.toString() ) )
            {
                String joinHost = body.getString( JOIN_IP );
                Optional<String> token = ClusterUtil.loginToRemote(
                        joinHost,
                        body.getString( JOIN_USER ),
                        body.getString( JOIN_PASSWORD ) );
                if ( !token.isPresent( ) )
                {
                    throw RestErrorException.build( Response.Status.BAD_REQUEST,
                            "failed_remote_login" );
                }
                // Same as the standard branch, except that the cluster must be enterprise and the
                // Postgres port on this node is not probed.
                List<ConfigurationError> errors = Stream.of( ClusterUtil.isEnterpriseCluster( body ),
                        checkLocalIp( body ).map( Stream::of ).orElseGet( Stream::empty ),
                        ClusterUtil.probeFlock( body, token.get( ) ),
                        ClusterUtil.probeIgnite( body, token.get( ) ),
                        ClusterUtil.probeLocal( token.get( ), joinHost, Configuration.getProperty( INTERNAL_IP ), IgniteClusterServer.COMMS_PORT ),
                        ClusterUtil.probeLocal( token.get( ), joinHost, Configuration.getProperty( INTERNAL_IP ), IgniteClusterServer.DISCOVERY_PORT )
                ).flatMap( Function.identity( ) ).collect( Collectors.toList() );

                if ( errors.size() > 0)
                {
                    return Response.status( Response.Status.SERVICE_UNAVAILABLE ).entity( errors ).build( );
                }
            }
            else if ( body.has( JOIN_IP )
                    && body.getString( "cluster_node_roles" ).contains( ClusterNodeRole.DATABASE.toString( ) ) )
            {
                String joinHost = body.getString( JOIN_IP );
                Optional<String> token = ClusterUtil.loginToRemote(
                        joinHost,
                        body.getString( JOIN_USER ),
                        body.getString( JOIN_PASSWORD ) );
                if ( !token.isPresent( ) )
                {
                    throw RestErrorException.build( Response.Status.BAD_REQUEST,
                            "failed_remote_login" );
                }
                // A database-only node is probed for the flock and the Postgres port but not for
                // the Ignite comms or discovery ports.
                List<ConfigurationError> errors = Stream.of( ClusterUtil.isEnterpriseCluster( body ),
                        checkLocalIp( body ).map( Stream::of ).orElseGet( Stream::empty ),
                        ClusterUtil.probeFlock( body, token.get( ) ),
                        ClusterUtil.probeLocal( token.get(), joinHost, Configuration.getProperty( INTERNAL_IP ), Integer.parseInt( Configuration.getProperty( "pg_sql_port" ) ) )
                ).flatMap( Function.identity( ) ).collect( Collectors.toList() );

                if ( errors.size() > 0)
                {
                    return Response.status( Response.Status.SERVICE_UNAVAILABLE ).entity( errors ).build( );
                }
            }

            // 204 No Content is returned both when every probe passed and when the body has no
            // join_ip, in which case only local validation ran.
            return Response.noContent( ).build( );
        }
        catch ( JSONException e )
        {
            // Raised, for example, by getString when join_user, join_password or
            // cluster_node_roles is missing from a joining body.
            throw RestErrorException.build( Response.Status.BAD_REQUEST, "bad_json" );
        }
        catch ( ConfigurationException e )
        {
            throw RestErrorException.build(
                    Response.Status.INTERNAL_SERVER_ERROR, "configuration_error" );
        }
    }

    /**
     * Convenience method to translate JSON (from post body) into actual
     * configuration properties.
     */
    public Properties makeProperties( JSONObject body )
    {
        Properties properties = new Properties( );

        if ( body != null )
        {
            try
            {
                // Every join parameter is copied, and optString turns absent keys into empty
                // strings rather than leaving them unset.
                ConfigureServer.JOIN_CLUSTER_PARAMS
                        .forEach( s -> properties.setProperty( s, body.optString( s ) ) );

                Optional<ConfigurationError> errors = checkLocalIp( body );

                if ( errors.isPresent( ) )
                {
                    // A null params array from the error is replaced by an empty one before being
                    // passed to Arrays.asList.
                    String[] param = errors.get( ).getParams( );
                    if ( param == null ) param = new String[ 0 ];
                    throw RestErrorException.build( Response.Status.BAD_REQUEST, errors.get()
                            .getType( ), Arrays.asList( param ) );
                }

                // internal_ip is mandatory: getString throws JSONException when it is absent,
                // which becomes 400 bad_json below.
                properties.setProperty( LOCAL_ADDRESS, body.getString( INTERNAL_IP ) );

                properties.setProperty( "cluster_node_roles" , body.optString( "cluster_node_roles" ) );

                // check that the network is allowed
                String clusterNodeRoles = properties.getProperty( "cluster_node_roles" );
                // The remote address is required only for nodes with no roles or with
                // NETWORK_SERVER; a database-only body may omit remote_ip.
                if ( StringUtils.isEmpty( clusterNodeRoles ) || properties.getProperty( "cluster_node_roles" )
                        .contains( ClusterNodeRole.NETWORK_SERVER.toString( ) ) )
                {
                    properties.setProperty( REMOTE_ADDRESS, body.getString( REMOTE_IP ) );
                }

                if ( body.optString( "cluster_node_name" ).isEmpty( ) )
                {

                    String remoteIpAddress = StringUtils.defaultString( properties.getProperty( REMOTE_ADDRESS ),
                            body.optString( REMOTE_IP ) );

                    properties.setProperty( "cluster_node_name", "server-" + remoteIpAddress.split( "," )[ 0 ] );
                }
                else
                {
                    properties.setProperty( "cluster_node_name", body.optString(  "cluster_node_name" ) );
                }

                // cluster_capable must be present as a boolean, otherwise getBoolean throws and
                // the request fails as bad_json.
                properties.setProperty( "cluster_capable", Boolean.toString( body.getBoolean( "cluster_capable" ) ) );

                // When absent, cluster_capable_locked is left out of the Properties instead of
                // being set to false.
                if ( body.has( "cluster_capable_locked" ) )
                {
                    properties.setProperty( "cluster_capable_locked", Boolean.toString( body.getBoolean( "cluster_capable_locked" ) ) );
                }

                properties.setProperty( "external_database_username", body.optString( "external_database_username" ) );
                properties.setProperty( "external_database_password", body.optString( "external_database_password" ) );
                properties.setProperty( "external_database_host", body.optString( "external_database_host" ) );
                properties.setProperty( "external_database_port", body.optString( "external_database_port" ) );
                properties.setProperty( "external_database_name", body.optString( "external_database_name" ) );
                properties.setProperty( "external_database_url", body.optString( "external_database_url" ) );

                // Also throws JSONException when a port key holds a non-integer, since getInt is
                // not covered by its IOException catch.
                properties.setProperty( "control_ports", getControlPortsFrom( body ) );

                return properties;
            }
            catch ( JSONException e )
            {
                throw RestErrorException.build( Response.Status.BAD_REQUEST, "bad_json" );
            }
            catch ( ConfigurationException e )
            {
                // Reached when getControlPortsFrom cannot parse or serialise the port list, or
                // when NetworkUtils fails inside checkLocalIp.
                throw RestErrorException.build(
                        Response.Status.INTERNAL_SERVER_ERROR, "configuration_error" );
            }
        }
        else
        {
            // A null body is treated like malformed JSON.
            throw RestErrorException.build( Response.Status.BAD_REQUEST, "bad_json" );
        }
    }

    /**
     * Parses the current control_ports setting as a JSON list of Port, with single quotes allowed.
     * It replaces the port of every entry whose purpose matches a key in the body and serialises
     * the list again with a fresh mapper. For example, encoder_port 9000 sets every MUX entry to
     * 9000 and leaves other purposes unchanged.
     */
    private static String getControlPortsFrom( JSONObject body )
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            List<Port> ports = mapper.configure( JsonParser.Feature.ALLOW_SINGLE_QUOTES, true ).
                    readValue( Configuration.getProperty( "control_ports" ),
                            new TypeReference<List<Port>>() { });
            for ( Port port: ports ) {

                PortType portType = port.getPortTypeObject( );
                PortPurpose type = portType.getType();
                if ( body.has( ENCODER_PORT ) && type == PortPurpose.MUX ) {
                    port.setPort( body.getInt( ENCODER_PORT ) );
                }
                if ( body.has( VIEWER_VIDEO_PORT ) && type == PortPurpose.VIDEO ) {
                    port.setPort( body.getInt( VIEWER_VIDEO_PORT ) );
                }
                if ( body.has( UNENCRYPTED_VIEWER_CONTROL_PORT ) && type == PortPurpose.CONTROL ) {
                    port.setPort( body.getInt( UNENCRYPTED_VIEWER_CONTROL_PORT ) );
                }
                if ( body.has( ENCRYPTED_VIEWER_CONTROL_PORT ) && type == PortPurpose.SECURE_CONTROL ) {
                    port.setPort( body.getInt( ENCRYPTED_VIEWER_CONTROL_PORT ) );
                }
            }

            // The fresh mapper writes standard double-quoted JSON, so the stored value can differ
            // in quoting from the one read.
            return new ObjectMapper().writeValueAsString( ports );
        }
        catch ( IOException e )
        {
            // Wrapped so that makeProperties reports a parse or serialisation failure as 500
            // configuration_error.
            throw new ConfigurationException( e );
        }
    }

    /**
     * Check that the provided local IP address is valid for binding.
     */
    private Optional<ConfigurationError> checkLocalIp( JSONObject body )
    {
        // Missing internal_ip throws JSONException here. The address passes if NetworkUtils treats
        // it as localhost or lists it among this host's addresses.
        String localIP = body.getString( INTERNAL_IP );
        if ( NetworkUtils.isLocalHost( localIP ) || NetworkUtils.ips( ).contains( localIP ) )
        {
            return Optional.empty( );
        }
        else
        {
            Slf4jLoggerManager.getSystemLogger( ).warn( String.format( "%s is not a valid local IP address.", localIP ) );
            return Optional.of( new ConfigurationError( "invalid_ip", localIP ) );
        }
    }

    @POST
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.APPLICATION_JSON )
    @Path( "/config" )
    public Response updateConfig( JSONObject body )
    {
        // A null body skips all work, including the shutdown, and still returns 200.
        if ( body != null )
        {
            try
            {
                // Existing ws.crt and ws.key in the working directory are renamed with a timestamp
                // before the new configuration is applied.
                moveOldSSLKeys();

                Properties properties = makeProperties( body );

                // Persisted before joining or pairing, so the remote operations and initServer see
                // the new settings.
                ConfigureServer.configureAndPersist( properties );

                // A body with no roles counts as a node that holds a database.
                boolean hasDatabase = !body.has( "cluster_node_roles" )  || body.getString( "cluster_node_roles" ).contains( ClusterNodeRole.DATABASE.name( ) );

                // handle joining of cluster
                if ( body.has( JOIN_IP ) )
                {
                    joinCluster( body, hasDatabase );
                }
                else if ( body.has( PAIR_IP ) )
                {
                    pairWithDatabase( body, hasDatabase );
                }
                else if ( body.has( "db_choice" ) && body.getString( "db_choice" ).equals( "POSTGRESQL_EX" ) )
                {
                    BootstrapDatabase.initPostgresAccounts( );
                }

                // When the body omits the flag, the legacy-encryption default comes from
                // VersionInfo.
                Bootstrap.initServer( true, body.optBoolean( DISABLE_LEGACY_ENCRYPTION, VersionInfo
                        .getDisableLegacyCryptoDefault( ) ) );

                // The admin password is changed only for a non-empty value, after initServer has
                // run.
                if ( body.has( ADMIN_PASSWORD ) && StringUtils
                        .isNotEmpty( body.getString( ADMIN_PASSWORD ) ) )
                {
                    setAdminPassword( body.getString( ADMIN_PASSWORD ) );
                }
            }
            catch ( JSONException e )
            {
                throw RestErrorException.build( Response.Status.BAD_REQUEST, "bad_json" );
            }
            catch ( ConfigurationException | GeneralSecurityException | UnsupportedEncodingException | SQLException e )
            {
                throw RestErrorException.build(
                        Response.Status.INTERNAL_SERVER_ERROR, "configuration_error" );
            }
            finally
            {
                // Runs whether configuration succeeded or threw, so any non-null body leads to a
                // scheduled shutdown.
                ClusterUtil.scheduleShutdown( server );
            }
        }

        return Response.ok( ).build( );
    }

    private void joinCluster( JSONObject body, boolean hasDatabase )
    {
        Optional<String> token = ClusterUtil.loginToRemote(
                body.optString( JOIN_IP ),
                body.optString( JOIN_USER ),
                body.optString( JOIN_PASSWORD ) );

        // Throws a WebApplicationException when the login failed; the returned value is discarded
        // because token.get() below is only reached with a token present.
        token.orElseThrow( ( ) -> new WebApplicationException(
                "Failed to fetch JWT token from existing node" ) );

        // Nodes with a database join the Postgres flock, and all others join as an
        // application-only host.
        if ( hasDatabase )
        {
            ClusterUtil.joinPgFlock( token.get( ), body.optString( JOIN_IP ) );
        }
        else
        {
            ClusterUtil.joinAppOnlyHost( token.get( ), body.optString( JOIN_IP ) );
        }
    }

    private void pairWithDatabase( JSONObject body, boolean hasDatabase )
    {
        ClusterUtil.pairWithStandaloneDatabase(
                body.optString( PAIR_CODE ),
                body.optString( PAIR_IP ),
                hasDatabase );
    }

    private void moveOldSSLKeys()
    {
        File pemFile = new File( "ws.crt" );
        File keyFile = new File( "ws.key" );

        if ( pemFile.exists() )
        {
            // Each rename takes its own currentTimeMillis, so the certificate and the key may get
            // different suffixes.
            pemFile.renameTo( new File( "ws-" + System.currentTimeMillis( ) + ".crt" ) );
        }

        if ( keyFile.exists( ) )
        {
            keyFile.renameTo( new File( "ws-" + System.currentTimeMillis( ) + ".key" ) );
        }
    }

    @GET
    @Produces( MediaType.APPLICATION_JSON )
    @Path( "/upgrade" )
    public Map isUpgrade()
    {
        // The anonymous HashMap subclass serialises as {"isUpgrade": true|false}.
        return new HashMap<String, Boolean>()
        {{
                put( "isUpgrade" , getIsUpgrade() );
            }};
    }

    Boolean getIsUpgrade()
    {
        File versionFile = new File( "config.ini" );
        File logFile = new File( "upgrade" );
        // An upgrade is pending only while both config.ini and the upgrade flag file exist in the
        // working directory. The flag file is deleted after a completed conversion, so later calls
        // return false.
        return ( versionFile.exists() && logFile.exists() );
    }

    @GET
    @Produces( MediaType.APPLICATION_JSON )
    @Path( "/upgrade/progress" )
    public Map getProgress()
    {
        return new HashMap<String,Object>()
        {{
                // Values are read from the converter at request time, so polling shows the
                // conversion's live progress.
                put( "stages", rbacConverter.getStages() );
                put( "complete",  rbacConverter.getStagesComplete() );
                put( "state", rbacConverter.getCurrentState() );
            }};
    }

    @POST
    @Produces( MediaType.APPLICATION_JSON )
    @Consumes( MediaType.APPLICATION_JSON )
    @Path( "/upgrade" )
    public Response startUpgrade( JSONObject body )
    {
        if ( getIsUpgrade() )
        {
            // Renames the old databases and reconfigures before the licence files are loaded; the
            // licences load even when this step returned false.
            boolean success = doConfigurationUpgrade(
                    body.optString( REMOTE_IP ),
                    body.optString( INTERNAL_IP ),
                    body.optString( "domain_affinity" ),
                    body.optBoolean( "cluster_capable" ) );

            try
            {
                LicenceManager licenceManager = new LicenceManager(new ClusterNodeLicenceDAO( 0, new Metrics( ) ) );
                licenceManager.loadLicenceFiles();
            }
            catch ( IOException e )
            {
                throw new WebApplicationException( Response.Status.INTERNAL_SERVER_ERROR );
            }

            // Returns 202 Accepted because the conversion continues on a background thread. A
            // failed configuration step raises a WebApplicationException with no status given, and
            // a call with no pending upgrade gets 400.
            if ( success )
            {
                startDatabaseUpgradeProcess( body.optBoolean( "fast_upgrade" ) );
            }
            else
            {
                throw new WebApplicationException();
            }
        }
        else
        {
            throw new WebApplicationException( Response.Status.BAD_REQUEST );
        }
        return Response.accepted().build();
    }

    @GET
    @Produces( MediaType.APPLICATION_JSON )
    @Path( "/ip" )
    public Response getIps()
    {
        try
        {
            // The address list is serialised to a JSON string here rather than left to the JAX-RS
            // provider.
            return Response.ok( )
                    .entity( new ObjectMapper( ).writeValueAsString( NetworkUtils.ips( ) ) )
                    .build( );
        }
        catch ( JsonProcessingException e )
        {
            throw new InternalServerErrorException( "Failed to convert ip list to json", e );
        }
        catch ( ConfigurationException e )
        {
            throw new InternalServerErrorException( "Failed to enumerate network interfaces", e );
        }
    }

    @GET
    @Produces( MediaType.APPLICATION_JSON )
    @Path( "/db-type" )
    public Response getDbType()
    {
        Map<String, String> map = new HashMap<>( );
        // 64-bit systems get POSTGRESQL and all others DERBY.
        map.put( "type", ( OSUtils.is64Bit( ) ? "POSTGRESQL" : "DERBY") );
        return Response.ok( ).entity( map ).build( );
    }

    /**
     * Get the default policy for the require type.
     * @param policytype type from list returned in PolicyType class.
     * @return Policy object parseable to json by jersey.
     */
    @GET
    @Produces( MediaType.APPLICATION_JSON )
    @Path( "/policy/default/{type}" )
    public Policy getDefaultPolicy( @PathParam("type") String policytype )
    {
        // PolicyType.valueOf requires the exact constant name and throws IllegalArgumentException
        // for any other string.
        return new DefaultPolicies().getDefaultPolicy( PolicyType.valueOf( policytype ) );
    }

    private boolean doConfigurationUpgrade(
            String remoteIp,
            String internalIp,
            String domainId,
            boolean clusterCapable )
    {
        // Both IPs must be non-empty, otherwise nothing is renamed and false is returned.
        if ( !StringUtils.isEmpty( remoteIp ) && !StringUtils.isEmpty( internalIp ) )
        {
            if ( !renameOldDatabases( ) )
            {
                return false;
            }

            Properties properties = new Properties( );
            properties.setProperty( LOCAL_ADDRESS, internalIp );
            properties.setProperty( "domain_affinity", domainId );
            properties.setProperty( "derby_network_server_enabled", "true" );
            properties.setProperty( REMOTE_ADDRESS, remoteIp );
            properties.setProperty( "cluster_capable", Boolean.toString( clusterCapable ) );
            // Works only because renameOldDatabases has just filled availableDbs; a database that
            // was not found gets an empty source URL.
            properties.setProperty( "rbac_converter_source_url", getDbUrl( "EVDATA" ) );
            properties.setProperty( "rbac_converter_source_configdb", getDbUrl( "CONFIGDB" ) );
            properties.setProperty( "rbac_converter_source_camsdb", getDbUrl( "CAMSDB" ) );

            // Wrap for early fail-on-error.
            try
            {
                ConfigureServer.configureAndPersist( properties );
                // After the persist call, the live configuration is pointed at fresh Derby
                // databases created on demand, with the network server disabled, while the
                // converter reads the _OLD copies.
                Configuration.setProperty( "derby_network_server_enabled", "false" );
                Configuration.setProperty( "cams_database_url", "jdbc:derby:CAMSDB;create=true" );
                Configuration
                        .setProperty( "configdb_database_url", "jdbc:derby:CONFIGDB;create=true" );
                Configuration.setProperty( "basic_ac_db_url", "jdbc:derby:EVDATA;create=true" );
                Configuration
                        .setProperty( "basic_ac_db_read_only_url", "jdbc:derby:EVDATA;create=true" );
                Configuration.setProperty( "app_db_url", "jdbc:derby:EVDATA;create=true" );
                Configuration
                        .setProperty( "app_db_read_only_url", "jdbc:derby:EVDATA;create=true" );
                Configuration.setProperty( "db_choice", "DERBY" );
                BootstrapDatabase.startDatabaseService( false );
                // Any failure here is logged and reported as false, which startUpgrade turns into
                // an error response.
                ConfigureDatabase.initDb( true );

                return true;
            }
            catch ( Exception e )
            {
                logger.error( "Error during first run configuration", e );
            }
        }

        return false;
    }

    private String getDbUrl( String dbName )
    {
        if ( availableDbs.contains( dbName ) )
        {
            // For example, a moved EVDATA gives "jdbc:derby:EVDATA_OLD;create=false"; create=false
            // stops Derby from creating an empty database in its place.
            return String.format( "jdbc:derby:%s_OLD;create=false", dbName );
        }
        else
        {
            return "";
        }
    }

    private boolean renameOldDatabases()
    {
        // Each existing directory is moved to an _OLD directory and recorded in availableDbs, and
        // a missing one is logged and skipped.
        String[] dbNames = new String[]{ "EVDATA", "CAMSDB" , "CONFIGDB" };

        for ( String dbName: dbNames )
        {
            File sourceCamsdb = new File( dbName );

            if ( sourceCamsdb.exists() )
            {
                try
                {
                    File camsdbOld = new File( dbName + "_OLD" );
                    if ( camsdbOld.exists() )
                    {
                        // An older _OLD copy is moved aside first. If EVDATA and EVDATA_OLD both
                        // exist, EVDATA_OLD becomes EVDATA_OLD_<millis> and then EVDATA becomes
                        // EVDATA_OLD.
                        String localName = dbName + "_OLD_" + System.currentTimeMillis( );
                        Files.move( camsdbOld.toPath(), new File( localName ).toPath() );

                        Slf4jLoggerManager.getSystemLogger( ).warn(
                                String.format( "Existing %s_OLD DB renamed to %s", dbName, localName ) );
                    }

                    Files.move( sourceCamsdb.toPath(), camsdbOld.toPath() );
                    availableDbs.add( dbName );
                }
                catch ( IOException e )
                {
                    Slf4jLoggerManager.getSystemLogger( ).error( "couldn't rename " + dbName + " for upgrade!", e );
                    // Stops at the first failure, and directories already moved stay moved.
                    return false;
                }
            }
            else
            {
                Slf4jLoggerManager.getSystemLogger( ).warn(
                        "Not renaming " + dbName + " for upgrade as it does not exist!" );
            }
        }

        return true;
    }

    private void startDatabaseUpgradeProcess( boolean fastUpgrade )
    {
        // A second call while the converter is RUNNING does nothing, so only one conversion thread
        // is started at a time.
        if ( !rbacConverter.getCurrentState().equals( RBACConverter.State.RUNNING ) )
        {
            new Thread( ( ) -> {
                RBACConverter.State status = rbacConverter.convert( fastUpgrade );
                // Only a COMPLETE result removes the flag file and schedules a shutdown; any other
                // state leaves the flag, so getIsUpgrade still reports an upgrade.
                if ( status.equals( RBACConverter.State.COMPLETE ) )
                {
                    File flagFile = new File( "upgrade" );
                    if ( flagFile.exists() )
                    {
                        boolean b = flagFile.delete( );
                        if ( !b )
                        {
                            Slf4jLoggerManager.getSystemLogger( ).warn(
                                    "couldn't delete upgrade file after successful rbac conversion!" );
                        }
                    }

                    ClusterUtil.scheduleShutdown( server );
                }
            } ).start( );
        }
    }

    @GET
    @Produces( MediaType.APPLICATION_JSON )
    @Path( "/node/{nodeaddress}" )
    public Map<String, String> getJoinConfig(
        @PathParam( "nodeaddress" ) String nodeAddress,
        @QueryParam( "userName" ) String userName,
        @QueryParam( "password" ) String password
    )
    {
        // A failed login becomes 403 login_failed. Otherwise the join configuration is fetched
        // from the remote node with the token.
        Response response =
                ClusterUtil.loginToRemote( nodeAddress, userName, password )
                            .map( token -> ClusterUtil.getJoinConfigFromRemote( token, nodeAddress ) )
                            .orElseThrow( () -> RestErrorException.build(
                                Response.Status.FORBIDDEN, "login_failed") );

        try
        {
            if ( response.getStatus() == Response.Status.OK.getStatusCode() )
            {
                return response.readEntity( new GenericType<Map<String, String>>( ) {} );
            }
            else if ( response.getStatus() == Response.Status.NOT_FOUND.getStatusCode() ||
                      response.getStatus() == Response.Status.METHOD_NOT_ALLOWED.getStatusCode() )
            {
                throw RestErrorException.build( Response.Status.NOT_FOUND, "not_found");
            }
            else
            {
                // Any other status is rebuilt from the remote error body and rethrown.
                RestErrorException error = response.readEntity( RestErrorException.class );
                throw error.build( null );
            }
        }
        finally
        {
            // Closed in every outcome, including after the entity has been read.
            response.close();
        }
    }

    @GET
    @Produces( MediaType.APPLICATION_JSON )
    @Path( "/db/{dbAddress}" )
    public Map<String, String> getStandaloneDBPairingConfig(
            @PathParam( "dbAddress" ) String dbAddress,
            @QueryParam( "pairingCode" ) String pairingCode ) {

        Response response = ClusterUtil.getStandaloneDatabasePairingConfig( pairingCode, dbAddress );
        if ( response.getStatus( ) == Response.Status.OK.getStatusCode( ) )
        {
            return response.readEntity( new GenericType<Map<String, String>>( ) {} );
        }
        else if ( response.getStatus( ) == Response.Status.FORBIDDEN.getStatusCode( ) )
        {
            throw RestErrorException.build( Response.Status.FORBIDDEN, "pairing_not_enabled");
        }
        else if ( response.getStatus( ) == Response.Status.UNAUTHORIZED.getStatusCode( ) )
        {
            throw RestErrorException.build( Response.Status.FORBIDDEN, "bad_pairing_code");
        }

        throw RestErrorException.build( Response.Status.INTERNAL_SERVER_ERROR, "server_error");
    }

    private void setAdminPassword( String password ) throws GeneralSecurityException, UnsupportedEncodingException
    {
        // Stores the password through ScramPasswordDAO for the fixed UUID below; it is called only
        // from updateConfig.
        ScramPasswordDAO scramPasswordDAO = new ScramPasswordDAO( 1, 3, new Metrics( ) );
        scramPasswordDAO.set(
                UUID.fromString( "10cc86ce-4e78-4862-9346-067c3e60fdf9" ), password );
    }
}
