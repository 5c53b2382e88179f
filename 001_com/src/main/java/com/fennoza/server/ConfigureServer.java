/*
 * Builds the server's stored configuration from a set of key/value properties, optionally merging
 * in settings fetched from another cluster node, and then persists it.
 * configureAndPersist(InputStream) loads the properties, defaults cluster_capable, and asks a
 * remote node for join or pairing settings. It then hands off to configure, which copies each
 * group of values into the shared static Configuration store in a fixed order: roles and names,
 * addresses, encryption, database URLs and credentials, cluster join, and authentication. Later
 * steps read values earlier steps wrote. The rest is console interaction: a settings summary, a
 * run-now prompt, and key change or key upload commands that first log in to the local server.
 */
package com.fennoza.server;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.server.cluster.ClusterNodeRole;
import com.fennoza.server.cluster.PortPurpose;
import com.fennoza.server.cluster.Protocol;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.security.FipsModuleLoader;
import com.fennoza.server.webservices.client.EncryptionPackRestClient;
import com.fennoza.server.webservices.client.EncryptionPackRestClient.KeyChangeResult;
import com.fennoza.server.webservices.rest.util.ClusterUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This provides methods for                                  <br>
 * - interactive initial configuration of a running server    <br>
 * - interactive or non-interactive configuration of code.    <br>
 * - generation of RSA keys.
 */
public class ConfigureServer
{
    /**
     * Starts with a newline, so every printed separator leaves a blank line above the dashes.
     */
    public static final String SEPARATOR = "\n------------------------------------------------------------------------------";

    public static final String LOADING = "Loading Current Settings...";
	public static final String CURRENT_SETTINGS = "Current Settings: ";
	public static final String SERVER_NAME_HEADER = "Server Name         : ";
	public static final String ENCRYPT_ENABLED  = "Encryption          : ";
	public static final String OPEN_PORTS  = "Open Ports          : ";

    /**
     * printAndGetResponse wraps a non-empty current value between DEFAULT_START and DEFAULT_END,
     * so an answer line reads like the current setting in quotes followed by the Enter hint.
     */
    public static final String DEFAULT_START = "[Current setting is '";
    public static final String DEFAULT_END = "' - press Enter to continue using]";

    // Questions
    public static final String START_SERVER = "Do you want to run the server now? [Y]es/[N]o";

	/**
	 * These messages go out with print rather than println, so the DONE or FAILED text that
	 * follows finishes the same console line.
	 */
	public static final String KEY_GEN_START = "Generating RSA keys, please wait........";
	public static final String KEY_CHANGE_START = "Changing keys, please wait........";
	public static final String KEY_CHANGE_FAILED = "FAILED\nERROR: could not change the keys: ";
	public static final String KEY_CHANGE_FAILED_MULTIPLE_NODES = "FAILED\nERROR: could not change the keys.\r\n Please ensure only one server node is running and retry: ";
	public static final String KEY_GEN_DONE = "DONE";
	public static final String KEY_GEN_FAILED = "FAILED\nERROR: could not generate RSA keys: ";
	public static final String KEY_GEN_EXPLAIN = "\n\nENCRYPTION PACK CREATED!\n\nDownload the encryption pack from Web Manager.\n\nYou should copy this file and import it into the USB Pen Drive Software when\nconfiguring a Encoder.\n\nPress Enter to Continue:";

	// Responses
    public static final String ON_ERROR = "\nERROR: Please enter Y or N";
    /**
     * Stored as the password_file value by interactiveSetupAuthentication, selecting
     * database-backed password storage.
     */
    public static final String DB = "DB";
    public static final String DEFAULT_DERBY_PORT = "1527";


    /**
     * Derby database names and user used by configureDerbyFrom; EVDATA serves both the auth and
     * app connections, so those two share one URL and password.
     */
    public static final String EVDATA = "EVDATA";
    public static final String CONFIGDB = "CONFIGDB";
    public static final String CAMSDB = "CAMSDB";
    public static final String SA = "SA";
    /**
     * Key read from the input properties; its value is stored in Configuration under a different
     * key, remote_ip.
     */
    public static final String REMOTE_ADDRESS = "remote_address";

	/**
	 * PostgreSQL database names substituted as the last path part of each JDBC URL template;
	 * PG_MGMT_DB is used only for pg_flock_management_url.
	 */
	public static final String PG_EVAUTHDB = "evauth";
	public static final String PG_EVDATADB = "evdata";
    public static final String PG_CAMSDB = "camsdb";
	public static final String PG_CONFIGDB = "configdb";
	public static final String PG_MGMT_DB = "flock";


    public static final List<String> JOIN_CLUSTER_PARAMS = Arrays.asList(
        "server_name", "pg_flock_ssl",
        "pg_flock_management_url", "pg_admin_user", "pg_admin_password",
        "db_choice",
        "cluster_capable", "basic_ac_db_url",
        "basic_ac_db_username", "basic_ac_db_password",
        "app_db_url",
        "app_db_username", "app_db_password",
        "cams_database_url", "cams_database_username",
        "cams_database_password",
        "configdb_database_url",
        "configdb_database_username", "configdb_database_password"
    );

    /** Source of randomness for generated database passwords */
    private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

    /**
     * Interactive configuration for the default configuration file.
     *
     * @param askToRun true if user should be prompted for whether to run the server
     * @return whether the server should be run
     */
    public static boolean getSettings(boolean askToRun)
    {
        // Prints 80 blank lines so the summary starts on a clear screen.
        newScreen();

        printCurrentSettings();

        // With askToRun false the caller is told not to run the server and nothing is read from
        // the console.
        if (askToRun)
            return askRunServer("");

        return false;
    }

    /**
     * Save off configuration from properties and save to config file
     *
     * @param inputStream input stream of properties
     */
    @SneakyThrows
    public static void configureAndPersist(InputStream inputStream)
    {
        // The stream is read only here, and nothing is written to Configuration or disk until
        // loading, defaulting and the remote fetch have all succeeded.
        final Properties properties = new Properties();

        try
        {
            // Standard key=value properties format; a read failure jumps to the catch and aborts
            // before anything is configured.
            properties.load(inputStream);

            // if no value is provided, default to false
            if (!properties.containsKey("cluster_capable"))
            {
                // configure writes cluster_capable only when the key exists, so this default makes
                // sure an absent value stores false instead of leaving the previous setting in
                // place.
                properties.setProperty("cluster_capable", "false");
            }

            // Must come before configuring, because the remote answer adds or overwrites keys in
            // the same Properties object that configure then reads.
            fetchClusterJoinConfig(properties);

            // Delegates to the Properties overload, which runs configure and then writes the
            // config file.
            configureAndPersist(properties);
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to load settings - aborting");
            // The method has no throws clause; @SneakyThrows lets this checked exception reach the
            // caller anyway.
            throw new ConfigurationException(e);
        }
    }
    
    /**
     * Pairing needs both pair_ip and pair_code; any other mix routes the caller to the
     * join-by-login branch.
     */
    private static boolean isPairing(Properties properties)
    {
        if (properties.containsKey("pair_ip") && properties.containsKey("pair_code"))
        {
            return true;
        }
        return false;
    }

    @SneakyThrows
    private static void fetchClusterJoinConfig(Properties properties)
    {
        // With neither join_ip nor pair_ip the node is configured from local values only and no
        // network call is made.
        if (!properties.containsKey("join_ip") && !properties.containsKey("pair_ip"))
        {
            return;
        }

        Response response;
        // Pairing presents the pair code to the pair_ip node, while joining logs in with join_user
        // and join_password and uses the returned token.
        if (isPairing(properties))
        {
            String pairIp = properties.getProperty("pair_ip");
            String code = properties.getProperty("pair_code");
            // The pairing request carries no login token; the code alone identifies the request.
            response = ClusterUtil.getStandaloneDatabasePairingConfig(code, pairIp);
        }
        else 
        {
            // An empty Optional from the login becomes a ConfigurationException, so a bad login
            // stops configuration before anything is stored.
            String joinIp = properties.getProperty("join_ip");

            String user = properties.getProperty("join_user");
            String pass = properties.getProperty("join_password");

            // log in to remote
            response = ClusterUtil.loginToRemote(joinIp, user, pass)
                    .map(authToken ->
                             // use token to fetch configuration info required to join the cluster
                             ClusterUtil.getJoinConfigFromRemote(authToken, joinIp))
                    .orElseThrow(() -> new ConfigurationException("Failed to log in to remote server."));
        }

        // Only a 200 status is accepted. Any other status is decoded as a RestErrorException body,
        // and its status and reason go into the thrown message.
        if (response.getStatus() == Response.Status.OK.getStatusCode())
        {
            // The body is a flat string map. Each entry replaces any same-named key already loaded
            // from the stream, so remote values win, for example a remote app_db_url overrides a
            // local one.
            Map<String, String> map = response.readEntity(new GenericType<Map<String, String>>() {});
            for (Map.Entry<String, String> entry : map.entrySet())
            {
                properties.setProperty(entry.getKey(), entry.getValue());
            }
        }
        else
        {
            // The body is expected to deserialize into RestErrorException. Its status and reason
            // fields feed the message.
            RestErrorException error = response.readEntity(RestErrorException.class);
            throw new ConfigurationException(String.format("Failed to get join configuration. status code = %d reason = %s", error.status, error.reason));
        }
    }

    /**
     * Runs near the end of configure, after the database settings are stored, so the local side is
     * configured before the node joins or pairs.
     */
    private static void joinPgFlock(Properties properties)
    {
        // join an existing ndm cluster and verify that the
        // minimum authorities are met
        if (properties.containsKey("join_ip") || properties.containsKey("pair_ip"))
        {
            // Uses the same pair or join test as fetchClusterJoinConfig, so the branch taken here
            // matches the one that fetched the settings.
            if (isPairing(properties))
            {
                String pairIp = properties.getProperty("pair_ip");
                String code = properties.getProperty("pair_code");
                String role = properties.getProperty("cluster_node_roles");
                // The final flag is true when the cluster_node_roles text contains the DATABASE
                // role name anywhere, for example "DATABASE" alone or a comma list that includes
                // it.
                ClusterUtil.pairWithStandaloneDatabase(code, pairIp, role.contains(ClusterNodeRole.DATABASE.toString()));
            }
            else 
            {
                // This step logs in again with the same credentials. A failed login throws
                // WebApplicationException here, not ConfigurationException.
                String joinIp = properties.getProperty("join_ip");
    
                String user = properties.getProperty("join_user");
                String pass = properties.getProperty("join_password");

                // log in to remote
                String authToken = ClusterUtil.loginToRemote(joinIp, user, pass)
                        .orElseThrow(() -> new WebApplicationException("Failed to fetch JWT token from existing node"));

                // use token to just configure the local ndm servers to join the cluster
                ClusterUtil.joinPgFlock(authToken, joinIp);
            }
        }
    }

    /**
     * Sets enterprise to true exactly when cluster_node_roles is non-blank. It checks every
     * comma-separated role against the ClusterNodeRole names before storing the list.
     */
    @SneakyThrows
    private static void getClusterNodeRolesFrom(Properties properties)
    {
        final String clusterNodeRoles = properties.getProperty("cluster_node_roles");
        // The enterprise flag is written before validation, so an invalid role list still leaves
        // enterprise set to true even though the roles are rejected.
        boolean enabled = StringUtils.isNotBlank(clusterNodeRoles);
        Configuration.setProperty("enterprise", Boolean.toString(enabled));
        if (enabled)
        {
            // The split does no trimming, and the lookup is case-sensitive. "DATABASE" passes, but
            // "DATABASE, X" fails on " X" with its leading space.
            final String[] splitStr = clusterNodeRoles.split(",");
            final Set<String> enumSet =
                Arrays.stream(ClusterNodeRole.values())
                      .map(ClusterNodeRole::name)
                      .collect(Collectors.toSet());
            for (String role : splitStr)
            {
                if (!enumSet.contains(role))
                {
                    throw new ConfigurationException("Invalid Cluster Node Role: " + role);
                }
            }
            // Stored only after every role has passed, and only if it differs from the current
            // value.
            cawProperty(properties, "cluster_node_roles");
        }
    }
    
    /**
     * Configures internal configuration properties based on the supplied Properties object.
     *
     * @param properties properties object containing desired values
     */
    public static void configure(Properties properties) throws ConfigurationException
    {
        // The steps run in a fixed order. getLocalIpFrom must succeed before getDbSetupFrom, whose
        // database URLs embed the internal address. Database settings must exist before
        // joinPgFlock. Authentication is set last whatever the properties say.
        if (properties.getProperty("cluster_capable") != null)
        {
            Configuration.setProperty("cluster_capable", properties.getProperty("cluster_capable"));
        }
        if (properties.getProperty("control_ports") != null)
        {
            Configuration.setProperty("control_ports", properties.getProperty("control_ports"));
        }
        // An empty cluster_capable_locked is ignored rather than stored.
        getClusterCapableLockedFrom(properties);
        getClusterNodeRolesFrom(properties);
        getServerNameFrom(properties);
        getClusterNodeFriendlyNameFrom(properties);
        // Both address steps throw when, after merging, Configuration still lacks the address, so
        // configuration stops before any database settings are written.
        getLocalIpFrom(properties);
        getRemoteIpFrom(properties);
        getEncryptionDetailsFrom(properties);
        getDomainAffinityFrom(properties);
        // getDbSetupFrom can overwrite database passwords with newly generated ones; see
        // copyOrSet.
        getDbSetupFrom(properties);
        // May make network calls to another node; a failure here comes after every earlier setting
        // has been written to Configuration but before persist runs.
        joinPgFlock(properties);
        // Always sets BASIC database-backed authentication, overwriting any earlier value.
        interactiveSetupAuthentication();
    }

    /**
     * Configures internal configuration properties based on the supplied Properties object, and saves the values to the config file.
     *
     * @param properties properties object containing desired values
     */
    public static void configureAndPersist(Properties properties) throws ConfigurationException
    {
        // Set config
        configure(properties);
        // Save to config file
        persist();
    }

    /**
     * Writes everything configure stored in Configuration to the config file. IOException is
     * wrapped so callers deal only with ConfigurationException.
     */
    public static void persist() throws ConfigurationException
    {
        try
        {
            Configuration.persist();
        }
        catch (IOException e)
        {
            throw new ConfigurationException(e);
        }
    }

    private static String generatePassword()
    {
        // Produces 32 characters drawn only from letters and digits. Passing 0 and 0 as the range
        // bounds lets RandomStringUtils pick from the full character range and keep the letters
        // and digits, using the shared SecureRandom.
        return RandomStringUtils.random(32, 0, 0, true, true, null, PASSWORD_RANDOM);
    }

    /**
     * Checks the FIPS requirement and sets the secure or non-secure TCP setting.
     */
    private static void getEncryptionDetailsFrom(Properties properties) throws ConfigurationException
    {
        // A missing fips_enforce parses as false. Only an explicit "true" on a non-FIPS build
        // aborts configuration.
        boolean fipsEnforce = Boolean.parseBoolean(properties.getProperty("fips_enforce"));
        if (fipsEnforce && !FipsModuleLoader.isFipsBuild())
            throw new ConfigurationException("Configuration requires FIPS enforcement, but this is not a FIPS capable build.");
        // Copies allow_secure_tcp first, so the check that follows sees the merged value.
        getEncryptionSettingFrom(properties);
        // If allow_secure_tcp is absent or "true", it is written as true. Any other value enables
        // allow_non_secure_tcp instead and leaves allow_secure_tcp as it was, for example "false"
        // gives secure off and non-secure on.
        if (isEncryptionAllowed())
            Configuration.setProperty("allow_secure_tcp", "true");
        else
            Configuration.setProperty("allow_non_secure_tcp", Boolean.toString(true));
    }

    private static void getEncryptionSettingFrom(Properties properties)
    {
        cawProperty(properties, "allow_secure_tcp");
    }

    private static void getClusterCapableLockedFrom(Properties properties)
    {
        // Only non-empty values are stored, so an empty entry cannot clear an existing lock
        // setting.
        if (StringUtils.isNotEmpty(properties.getProperty("cluster_capable_locked")))
        {
            Configuration.setProperty("cluster_capable_locked", properties.getProperty("cluster_capable_locked"));
        }
    }

    /**
     * Set the value of the server_name from the config
     */
    @SneakyThrows
    private static void getServerNameFrom(Properties properties)
    {
        // A non-empty, different name from the properties replaces the stored one. If the
        // properties give none, an existing stored name is enough.
        final String oldValue = Configuration.getProperty("server_name");
        final String serverNameFromProperties = properties.getProperty("server_name");
        if (!StringUtils.isEmpty(serverNameFromProperties)
                && !Objects.equals(oldValue, serverNameFromProperties))
        {
            Configuration.setProperty("server_name", serverNameFromProperties);
        }
        // After the merge a name must exist. If not, the key name is printed and the exception
        // carries just "server_name".
        if (StringUtils.isEmpty(Configuration.getProperty("server_name")))
        {
            System.out.printf("%s must be specified.%n", "server_name");
            throw new ConfigurationException("server_name");
        }
    }

    /**
     * A name is generated only when the stored one is blank or "anonymous node" and the properties
     * supply none. A stored real name is never replaced by a generated one.
     */
    private static void getClusterNodeFriendlyNameFrom(Properties properties)
    {
        // if a friendly name is already set, then cool, whatever
        // else we can generate one
        // Ensure initial is setup if not set
        if (!isClusterNodeFriendlyNameSet() &&
            StringUtils.isBlank(properties.getProperty("cluster_node_name")))
        {
            // Prefers remote_address and falls back to remote_ip from the properties, not from
            // Configuration, because getRemoteIpFrom has not run yet at this point in configure.
            String address = StringUtils.defaultString(properties.getProperty(REMOTE_ADDRESS),
                                                       properties.getProperty("remote_ip"));
            properties.setProperty("cluster_node_name", "server-" + address.split(",")[0]);
        }
        // Now set!
        cawProperty(properties, "cluster_node_name");
    }

    private static boolean isClusterNodeFriendlyNameSet()
    {
        final String currentNodeName = Configuration.getProperty("cluster_node_name");
        // "anonymous node" counts as unset, the same as blank or null.
        return !(StringUtils.isBlank(currentNodeName) || "anonymous node".equals(currentNodeName));
    }

    private static void getDomainAffinityFrom(Properties properties)
    {
        cawProperty(properties, "domain_affinity");
    }

    /**
     * Compares the old and new value. If they're different then the new value will
     * be passed into the consumer to be passed to the Configuration object.
     *
     * @param newValue   The new value to compare that may be set in the config file.
     * @param oldValue   The value that exists in the active configuration
     * @param setFn      The function to send the value to to set in the configuration.
     * @param <T>        The type of value to compare.
     * @return           The "final" value that we have kept.
     */
    private static <T> T compareAndWrite(T newValue, T oldValue, Consumer<T> setFn)
    {
        // A null new value never writes, so an absent property keeps the current setting. An empty
        // string is not null, so it is written. For example, old "a" with new "b" stores "b" and
        // returns it, while new null returns "a".
        if (newValue != null && !Objects.equals(oldValue, newValue))
        {
            setFn.accept(newValue);
            return newValue;
        }

        return oldValue;
    }

    /**
     * Compares the old value with the value from the properties. It writes the value in properties only if there is a
     * difference.
     *
     * @param properties object to extract new set of properties
     * @param key        property key you're interested in comparing
     * @return The final property value selected.
     */
    private static String cawProperty(Properties properties, String key)
    {
        // Compares the properties value with the stored one under the same key and writes it back
        // under that key when it differs. The returned value is the one now in effect.
        return compareAndWrite(properties.getProperty(key),
                               Configuration.getProperty(key),
                               (value) -> Configuration.setProperty(key, Objects.toString(value)));
    }
    
    /** configuration from properties of supported databases */
    private static void getDbSetupFrom(Properties properties)
    {
        // db_choice is looked up twice, but the second cawProperty writes nothing because the
        // first already matched. The match is case-sensitive, and any other value, including
        // absent, falls through to the Derby path.
        if ("POSTGRESQL".equals(cawProperty(properties, "db_choice")))
            configurePostgresFrom(properties);
        else if ("POSTGRESQL_EX".equals(cawProperty(properties, "db_choice")))
            configurePostgresExFrom(properties);
        else
            configureDerbyFrom(properties);
        // Runs after every branch, so read-only URLs always mirror the primary URLs. When Derby
        // networking is off they copy whatever URLs were already stored.
        configureReadOnlyUrls();
    }

    /**
     * Points the read-only auth and app URLs at the same databases as their primary URLs; public
     * so it can be run on its own after URLs change.
     */
    public static void configureReadOnlyUrls()
    {
        Configuration.setProperty("basic_ac_db_read_only_url", Configuration.getProperty("basic_ac_db_url"));
        Configuration.setProperty("app_db_read_only_url", Configuration.getProperty("app_db_url"));
    }
    
    /** Configuration from passed in properties for setting up and connecting to postgres */
    public static void configurePostgresFrom(Properties properties)
    {
        // Throws unless the internal address is set and belongs to this host. The same address is
        // placed in every database URL below.
        final String localAddress = getInternalIp(properties);
        final String pgPort = cawProperty(properties, "pg_sql_port");
        final String enableSsl = copyOrSet("pg_flock_ssl", properties, Boolean.TRUE.toString());
        String variableizedUrl = "jdbc:postgresql://%s:%s/%s?loggerLevel=OFF";
        if (Boolean.parseBoolean(enableSsl))
            variableizedUrl += "&ssl=true&sslfactory=org.postgresql.ssl.NonValidatingFactory";
        // Only an exact single-role value of DATABASE sets a local name; a comma list containing
        // DATABASE does not.
        if (ClusterNodeRole.DATABASE.toString().equals(properties.getProperty("cluster_node_roles")))
        {
            String pgLocalName = properties.getProperty("cluster_node_name");
            // A missing or empty cluster_node_name falls back to "database-" plus the internal
            // address.
            pgLocalName = pgLocalName == null || pgLocalName.isEmpty() ? "database-" + localAddress : pgLocalName;
            Configuration.setProperty("pg_flock_local_name", pgLocalName);
        }
        // The init URL always targets the loopback address and the postgres database, whatever the
        // internal address is.
        Configuration.setProperty("pg_init_url",       String.format(variableizedUrl, "127.0.0.1", pgPort, "postgres"));
        // Each copyOrSet stores either the supplied value or the default given here; values
        // already in Configuration are not consulted.
        copyOrSet("pg_flock_management_url", properties, String.format(variableizedUrl, localAddress, pgPort, PG_MGMT_DB));
        copyOrSet("pg_admin_user",     properties, "ev_admin_user");
        // generatePassword runs even when a password is supplied, and the result is then
        // discarded. When the properties omit a password, every run stores a new random one,
        // replacing the earlier stored value.
        copyOrSet("pg_admin_password", properties, generatePassword());
        copyOrSet("pg_rep_user",       properties, "ev_rep_user");
        copyOrSet("pg_rep_pass",       properties, generatePassword());

        copyOrSet("basic_ac_db_driver",   properties, "org.postgresql.Driver");
        copyOrSet("basic_ac_db_url",      properties, String.format(variableizedUrl, localAddress, pgPort, PG_EVAUTHDB));
        copyOrSet("basic_ac_db_username", properties, "ev_auth_user");
        copyOrSet("basic_ac_db_password", properties, generatePassword());

        copyOrSet("app_db_driver",   properties, "org.postgresql.Driver");
        copyOrSet("app_db_url",      properties, String.format(variableizedUrl, localAddress, pgPort, PG_EVDATADB));
        copyOrSet("app_db_username", properties, "ev_data_user");
        copyOrSet("app_db_password", properties, generatePassword());

        copyOrSet("configdb_database_driverclass", properties, "org.postgresql.Driver");
        copyOrSet("configdb_database_url",         properties, String.format(variableizedUrl, localAddress, pgPort, PG_CONFIGDB));
        copyOrSet("configdb_database_username",    properties, "ev_conf_user");
        copyOrSet("configdb_database_password",    properties, generatePassword());

        copyOrSet("cams_database_driverclass", properties, "org.postgresql.Driver");
        copyOrSet("cams_database_url",         properties, String.format(variableizedUrl, localAddress, pgPort, PG_CAMSDB));
        copyOrSet("cams_database_username",    properties, "ev_cams_user");
        copyOrSet("cams_database_type",        properties, "POSTGRESQL");
        copyOrSet("cams_database_password",    properties, generatePassword());
    }

    /**
     * This gathers the necessary database connections to an external database. Most of this is based on the url provided, plus
     * username and password. Additionally the pg_admin_* properties are copied or filled in if absent.
     *
     * The cams database type is set to "POSTGRESQL" unconditionally.
     *
     * @param properties The properties to read from
     */
    public static void configurePostgresExFrom(Properties properties)
    {
        // Template arguments are host, port, database name and a parameter suffix that is either
        // empty or starts with "?".
        String externalUserSetting = "jdbc:postgresql://%s:%s/%s%s";
        String externalHost, externalPort, externalParams;

        // A non-empty external_database_url wins over the separate host, port and name properties.
        final String externalDbUrl = properties.getProperty("external_database_url");
        if (externalDbUrl != null && !externalDbUrl.isEmpty())
        {
            Configuration.setProperty("pg_init_url", externalDbUrl);
            // The full URL, prefix included, is already stored as pg_init_url. Only this local
            // copy is stripped so URI can parse the host, port and query.
            String url = externalDbUrl;

            // If the url has the jdbc prefix, strip it to get the subname of the URL
            // and extract the host, port, and params
            if (url.startsWith("jdbc:"))
                url = url.substring(5);

            URI uri = URI.create(url);
            externalHost = uri.getHost();
            // no explicit port means the PostgreSQL driver default
            externalPort = uri.getPort() == -1 ? "5432" : String.valueOf(uri.getPort());
            String query = uri.getQuery();
            externalParams = (query == null || query.isEmpty()) ? "" : "?" + query;
        }
        else
        {
            // Without a URL, the init URL is built from the host, port and name properties with
            // the ?loggerLevel=OFF suffix, and the same suffix goes on every database URL.
            externalHost = properties.getProperty("external_database_host");
            externalPort = properties.getProperty("external_database_port");
            String dbName = properties.getProperty("external_database_name");
            externalParams = "?loggerLevel=OFF";

            Configuration.setProperty(
                    "pg_init_url",
                    String.format(externalUserSetting, externalHost, externalPort, dbName, externalParams));
        }

        // required parameters
        copyOrSet("pg_admin_user",     properties, properties.getProperty("external_database_username"));
        // Explicit pg_admin_user and pg_admin_password take priority. Otherwise the external
        // database login becomes the admin login.
        copyOrSet("pg_admin_password", properties, properties.getProperty("external_database_password"));

        // Usernames and drivers match the local PostgreSQL setup, so only hosts, ports and query
        // suffixes differ between the two modes.
        copyOrSet("basic_ac_db_driver",   properties, "org.postgresql.Driver");
        copyOrSet("basic_ac_db_url",      properties, String.format(externalUserSetting, externalHost, externalPort, PG_EVAUTHDB, externalParams));
        copyOrSet("basic_ac_db_username", properties, "ev_auth_user");
        copyOrSet("basic_ac_db_password", properties, generatePassword());

        copyOrSet("app_db_driver",   properties, "org.postgresql.Driver");
        copyOrSet("app_db_url",      properties, String.format(externalUserSetting, externalHost, externalPort, PG_EVDATADB, externalParams));
        copyOrSet("app_db_username", properties, "ev_data_user");
        copyOrSet("app_db_password", properties, generatePassword());

        copyOrSet("configdb_database_driverclass", properties, "org.postgresql.Driver");
        copyOrSet("configdb_database_url",         properties, String.format(externalUserSetting, externalHost, externalPort, PG_CONFIGDB, externalParams));
        copyOrSet("configdb_database_username",    properties, "ev_conf_user");
        copyOrSet("configdb_database_password",    properties, generatePassword());

        copyOrSet("cams_database_driverclass", properties, "org.postgresql.Driver");
        copyOrSet("cams_database_url",         properties, String.format(externalUserSetting, externalHost, externalPort, PG_CAMSDB, externalParams));
        copyOrSet("cams_database_username",    properties, "ev_cams_user");
        copyOrSet("cams_database_type",        properties, "POSTGRESQL");
        copyOrSet("cams_database_password",    properties, generatePassword());
    }

    /**
     * The value from the properties wins when non-empty; otherwise the given default is used.
     * Either way the result is written to Configuration and returned, so callers such as the SSL
     * check use the final value.
     */
    private static String copyOrSet(String key,
                                    Properties properties,
                                    String value)
    {
        value = StringUtils.defaultIfEmpty(properties.getProperty(key), value);
        Configuration.setProperty(key, value);
        return value;
    }

    /**
     * Configures the derby database from properties if the derby network server is enabled, generating
     * new database passwords, and copies the rbac converter source settings.
     *
     * @param properties properties object containing desired values
     */
    private static void configureDerbyFrom(Properties properties)
    {
        // Only "true" enables the Derby network settings. Otherwise the existing database settings
        // are left untouched and only the rbac copy below runs.
        boolean derbyNetworkServerEnabled = Boolean.parseBoolean(cawProperty(properties, "derby_network_server_enabled"));
        if (derbyNetworkServerEnabled)
        {
            // Validates the internal address first, so an unusable address throws before any Derby
            // setting is written.
            final String localAddress = getInternalIp(properties);
            String dbPort = cawProperty(properties, "derby_network_server_port");

            // One password is shared by the auth and app connections because both use the same
            // EVDATA database and SA user; configdb and cams each get their own new password.
            String dbPassword = generatePassword();
            // configure auth db
            Configuration.setProperty("basic_ac_db_driver", "org.apache.derby.jdbc.ClientDriver");
            // create=true in each URL asks Derby to create the database when it does not exist
            // yet.
            Configuration.setProperty("basic_ac_db_url", String.format("jdbc:derby://%s:%s/%s;create=true", localAddress, dbPort, EVDATA));
            Configuration.setProperty("basic_ac_db_username", SA);
            Configuration.setProperty("basic_ac_db_password", dbPassword);

            // configure data domain db
            Configuration.setProperty("app_db_driver", "org.apache.derby.jdbc.ClientDriver");
            Configuration.setProperty("app_db_url", String.format("jdbc:derby://%s:%s/%s;create=true", localAddress, dbPort, EVDATA));
            Configuration.setProperty("app_db_username", SA);
            Configuration.setProperty("app_db_password", dbPassword);

            // configure config db
            Configuration.setProperty("configdb_database_driverclass", "org.apache.derby.jdbc.ClientDriver");
            Configuration.setProperty("configdb_database_url", String.format("jdbc:derby://%s:%s/%s;create=true", localAddress, dbPort, CONFIGDB));
            Configuration.setProperty("configdb_database_username", SA);
            Configuration.setProperty("configdb_database_password", generatePassword());

            // configure cams db
            Configuration.setProperty("cams_database_driverclass", "org.apache.derby.jdbc.ClientDriver");
            Configuration.setProperty("cams_database_url", String.format("jdbc:derby://%s:%s/%s;create=true", localAddress, dbPort, CAMSDB));
            Configuration.setProperty("cams_database_username", SA);
            Configuration.setProperty("cams_database_password", generatePassword());
        }

        // These three rbac keys are copied whatever database is chosen, and only when present and
        // different from the stored value.
        final String[] rbacMigrationProperties = {
            "rbac_converter_source_url",
            "rbac_converter_source_configdb",
            "rbac_converter_source_camsdb",
        };

        for (String property : rbacMigrationProperties)
        {
            cawProperty(properties, property);
        }
    }

    /**
     * Merges local_address into internal_ip the same way getLocalIpFrom does, then validates the
     * result and returns it for use in database URLs.
     */
    @SneakyThrows
    private static String getInternalIp(final Properties properties)
    {
        final String dbIp =
                compareAndWrite(properties.getProperty("local_address"),
                                Configuration.getProperty("internal_ip"),
                                (oIp) -> Configuration.setProperty("internal_ip", oIp));
        // An empty address after the merge means neither the properties nor the stored
        // configuration supplied one.
        if(StringUtils.isEmpty(dbIp))
        {
            throw new ConfigurationException("Derby Network or Postgres server is enabled but an internal ip address has not been specified.");
        }
        else if(!NetworkUtils.isLocalHost(dbIp)
                && !NetworkUtils.ips().contains(dbIp))
        {
            // Reached when NetworkUtils reports neither a localhost address nor a match in its
            // list of this machine's IPs.
            throw new ConfigurationException(String.format("%s is not a valid local IP address.", dbIp));
        }
        return dbIp;
    }

    /**
     * The remote address is required: after merging remote_address, an empty remote_ip prints the
     * input key name and aborts.
     */
    @SneakyThrows
    private static void getRemoteIpFrom(Properties properties)
    {
        compareAndWrite(properties.getProperty(REMOTE_ADDRESS),
                        Configuration.getProperty("remote_ip"),
                        (rIp) -> Configuration.setProperty("remote_ip", rIp));
        if (StringUtils.isEmpty(Configuration.getProperty("remote_ip")))
        {
            System.out.printf("%s must be specified.%n", REMOTE_ADDRESS);
            throw new ConfigurationException(REMOTE_ADDRESS);
        }
    }
    /**
     * The local_address
     */
    @SneakyThrows
    private static void getLocalIpFrom(Properties properties)
    {
        // local_address from the properties is stored as internal_ip when it is present and
        // differs. An address that was already stored satisfies the check that follows.
        compareAndWrite(properties.getProperty("local_address"),
                        Configuration.getProperty("internal_ip"),
                        (oIp) -> Configuration.setProperty("internal_ip", oIp));
        if (StringUtils.isEmpty(Configuration.getProperty("internal_ip")))
        {
            System.out.printf("%s must be specified.%n", "internal_ip");
            throw new ConfigurationException("internal_ip");
        }
    }


	/**
	 * Prompts for credentials, asks the local server to change keys, then reports one of three
	 * outcomes and waits for Enter whatever the result.
	 */
	public static void changeKeys()
	{
		newScreen();
		// Login happens before anything is printed about keys, so bad credentials throw before the
		// key change request is sent.
		String authToken = restfulLogin();

		System.out.print(KEY_CHANGE_START);
		EncryptionPackRestClient client = new EncryptionPackRestClient();
		KeyChangeResult result = client.changekeys(authToken);
		// FAIL_MULTIPLE_NODES has its own message telling the user to run only one node and retry;
		// every other non-failure result counts as success.
		if (result == KeyChangeResult.FAIL)
		{
			System.err.println(KEY_CHANGE_FAILED);
			getResponse();
		}
		else if (result == KeyChangeResult.FAIL_MULTIPLE_NODES)
		{
			System.err.println(KEY_CHANGE_FAILED_MULTIPLE_NODES);
			getResponse();
		}
		else
		{
			System.out.println(KEY_GEN_DONE);
			getResponse();
		}
	}

    public static void uploadkeys()
    {
        // The summary is printed first and newScreen then pushes it off screen before the upload
        // output.
        printCurrentSettings();
        newScreen();
        sendLegacyFormatKeysToServer();

    }


    /**
     * Sends the currently configured keys to the server.  In the case that the new keys are not
     * found, {upload keys} operation will not be performed.
     */
    private static void sendLegacyFormatKeysToServer()
    {
		// Gathers both the original and the V4 key pairs from Configuration. An upload needs at
		// least one complete pair.
		JSONObject keys = new JSONObject();
		try
		{
			// With org.json, putting a null value leaves the key out, and optString returns "" for
			// a missing key. A key absent from the config therefore counts as empty in hasKeyPair.
			keys.put(EVKeyName.LOCAL_PUBLIC_RSA_KEY    .toString(), Configuration.getProperty(EVKeyName.LOCAL_PUBLIC_RSA_KEY.toString()));
			keys.put(EVKeyName.LOCAL_PRIVATE_RSA_KEY   .toString(), Configuration.getProperty(EVKeyName.LOCAL_PRIVATE_RSA_KEY.toString()));
			keys.put(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4 .toString(), Configuration.getProperty(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4.toString()));
			keys.put(EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4.toString(), Configuration.getProperty(EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4.toString()));

            // Both pairs must be incomplete for this branch, so one full V4 pair alone is enough
            // to continue.
            if(!hasKeyPair(keys,EVKeyName.LOCAL_PUBLIC_RSA_KEY.toString(),EVKeyName.LOCAL_PRIVATE_RSA_KEY.toString()) &&
                !hasKeyPair(keys,EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4.toString(),EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4.toString()))
            {
                System.err.println("Check your config.ini file. Cannot find a key pair to upload");
                Bootstrap.shutdown(0);
            }
            else System.out.println("Found 1 or more key pairs. Uploading to server ...");


            // Login comes after the key check, so no credentials are requested when there is
            // nothing to upload.
            String authToken = restfulLogin();
			System.out.print(KEY_GEN_START);
			EncryptionPackRestClient client = new EncryptionPackRestClient();
			// A false result prints the failure and waits for Enter. Success also prints the
			// separator and the encryption-pack instructions before waiting.
			boolean result = client.uploadkeys(authToken, keys);
			if (!result)
			{
				System.err.println(KEY_GEN_FAILED);
				getResponse();
			}
			else
			{
                System.out.println(KEY_GEN_DONE);
                System.out.println(SEPARATOR);
                System.out.print(KEY_GEN_EXPLAIN);
                getResponse();
            }
		}
		catch (JSONException jse)
		{
			// A JSON error ends the upload without a message.
			return;
		}

    }

    private static boolean hasKeyPair(JSONObject keys,String keyA,String keyB)
    {
        // Both keys of the pair must be non-empty; one half alone does not count.
        if(StringUtils.isNotEmpty(keys.optString(keyA)) && StringUtils.isNotEmpty(keys.optString(keyB)))
           return true;
        else return false;
    }

    /**
	 * Asks if the server should be run, repeating the question until Y or N is entered.
	 *
	 * @return true if the server should be run, else false.
	 */
	private static boolean askRunServer(String message)
	{
		// Only the first character of the answer counts, in either case. "yes please" means Y and
		// "No" means N. An empty or null reply re-prompts with the error text.
		String response = printAndGetResponse(message, START_SERVER, "");
        boolean isValidResponse = false;
        while(!isValidResponse)
        {
            if(response != null && response.length()>0)
            {
                String selection = response.substring(0,1);
                isValidResponse = selection.matches("[nNyY]") && selection.length()==1;

                if(!isValidResponse)
                    response = printAndGetResponse(ON_ERROR, START_SERVER, "");
                else return selection.equalsIgnoreCase("Y");
            }
            else
            {
                response = printAndGetResponse(ON_ERROR, START_SERVER, "");
            }
        }
		return false;
	}

	/**
	 * No console input is read here. It always writes BASIC authentication with database-backed
	 * password storage.
	 */
	private static void interactiveSetupAuthentication()
	{
		System.out.println("Enabling authentication...........");
		// Using database based password storage
		Configuration.setProperty(
				"authentication_module",
				"BASIC");
		Configuration.setProperty(
				"password_file",
				DB);
		System.out.println("\nAuthentication setup complete.");
	}

	/**
	 * Reads credentials from the console and logs in to the server on localhost, so it needs a
	 * running local server. Invalid credentials throw a RuntimeException.
	 */
	private static String restfulLogin()
	{
        String username;
        String password;
		// With a real console the password is read without echo. When input is redirected and
		// there is no console, a Scanner reads both lines as plain text.
		if (System.console() != null)
		{
			username = System.console().readLine("\nEdgeVis Username: ");
			password = new String(System.console().readPassword("Password: "));
		}
		else
		{
			Scanner inn = new Scanner(System.in);
			System.out.print("\nEdgeVis Username: ");
			username = inn.nextLine();
			System.out.print("Password: ");
			password = inn.nextLine();
		}

        String token = ClusterUtil.loginToRemote("localhost", username, password)
                                  .orElseThrow(() -> new RuntimeException("Invalid username or password"));
        return token;
	}

	/**
	 * Returns true if secure tcp is enabled, or 'allow_secure_tcp' is not present.
	 */
	private static boolean isEncryptionAllowed()
	{
		// Only a present value that does not parse as true disables encryption. Absent or "TRUE"
		// allows it, while "false" or "yes" disables it.
		final String allowSecureTcp = Configuration.getProperty("allow_secure_tcp");
		if (allowSecureTcp != null && !Boolean.parseBoolean(allowSecureTcp))
			return false;

		return true;
	}

	/**
	 * Wait for carriage return
	 *
	 * @return  Any text typed before the carriage return was found
	 */
	private static String getResponse()
	{
		// Each call wraps System.in in a new reader and reads one line. A read error yields "",
		// and end of input yields null.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader( System.in ));

		try
		{
			return bufferedReader.readLine();
		}
		catch (IOException e)
		{
		}

		return "";
	}

	/** Keeps scrolling info off top of screen */
    private static void newScreen()
    {
        // Fixed at 80 lines whatever the real terminal height.
        final int linesOnScreen = 80;
        for (int i=0; i < linesOnScreen; i++)
        {
            System.out.println();
        }
    }

    /**
     * Prints separator, title and optional current value, then the question followed by ": "
     * without a newline, so the reply is typed on the same line.
     */
    private static String printAndGetResponse(String title,
                                              String question,
                                              String defaultSetting)
    {
        System.out.println(SEPARATOR );
        System.out.println();

        System.out.println(title);

        System.out.println();

        // An empty defaultSetting suppresses the current-setting hint line.
        if (defaultSetting.length() > 0)
        {
            System.out.println(DEFAULT_START + defaultSetting + DEFAULT_END);
        }

        System.out.print(question +": ");

        return getResponse();
    }

	private static void printCurrentSettings()
	{
		System.out.println(SEPARATOR );
		System.out.println();
		System.out.println(LOADING);
		System.out.println();
		Configuration.getProperty("server_name");
		System.out.println();

		System.out.println(SEPARATOR );
		System.out.println();
		System.out.println(CURRENT_SETTINGS);
		System.out.println();

		// With control port A, secure port B and video port V the line reads "A, B (TCP & UDP) V
		// (UDP)". The secure port is included only when encryption is allowed.
		String ports = "" + Configuration.getConfiguredPort(PortPurpose.CONTROL, Protocol.TCP);

		if (isEncryptionAllowed())
			ports += ", " + Configuration.getConfiguredPort(PortPurpose.SECURE_CONTROL, Protocol.TCP);

		ports += " (TCP & UDP) " + Configuration.getConfiguredPort(PortPurpose.VIDEO, Protocol.UDP) + " (UDP)";

		System.out.println(SERVER_NAME_HEADER   + Configuration.getProperty("server_name"));
		System.out.println(OPEN_PORTS           + ports);
		System.out.println(ENCRYPT_ENABLED      + (isEncryptionAllowed() ? "Enabled" : "Disabled"));
		System.out.println();
	}
}
