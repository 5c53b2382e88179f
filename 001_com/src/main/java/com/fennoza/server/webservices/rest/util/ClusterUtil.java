/*
 * Helpers for joining or pairing this node with a remote server: they call the remote REST API
 * over HTTPS on port 9443, sending a bearer token where needed, and they probe whether this node
 * can reach the remote database and Ignite cluster. Probes that need database access first
 * register the local PostgreSQL configuration with the remote flock through joinPgFlock and remove
 * it again through leavePgFlock in a finally block, so the registration is undone even when a
 * probe fails. Probe results come back as a stream of ConfigurationError values, where an empty
 * stream means success, while a missing JSON property raises a RestErrorException with bad_json.
 * probeIgnite replaces the AppDataManager singleton for its run and restores the saved instance at
 * the end.
 */
package com.fennoza.server.webservices.rest.util;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.server.Bootstrap;
import com.fennoza.server.ConfigurationException;
import com.fennoza.server.PgFlockFactory;
import com.fennoza.server.cluster.IgniteClusterServer;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.data.AppDataException;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.EncryptionKeysDAO;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.security.ignite.SslContextInMemoryFactory;
import com.fennoza.server.security.rule_based_access_control.DatabasePrincipalManagementProvider;
import com.fennoza.server.webservices.rest.model.CheckPort;
import com.fennoza.server.webservices.rest.standalone.database.PairingRequest;
import com.fennoza.server.webservices.rest.standalone.database.TestDetails;
import com.fennoza.server.webservices.rest.wizard.EchoServer;
import com.fennoza.server.webservices.rest.wizard.bean.ConfigurationError;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.number.Base64Decoder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.configuration.AtomicConfiguration;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.logger.slf4j.Slf4jLogger;
import org.apache.ignite.plugin.segmentation.SegmentationPolicy;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.server.Server;
import org.json.JSONException;
import org.json.JSONObject;

public class ClusterUtil {

	/* Error key reported when the database probe fails. */
	public static final String PROBE_DATABASE = "probe_database";
	
	/**
	 * Holds the same value as the bad_json literal thrown below when a required JSON property is
	 * missing.
	 */
	public static final String BAD_JSON = "bad_json";
	/* Max time to wait for a remote flock to start in ms. */
	private static long MAX_FLOCK_PROBE_TIME = TimeUnit.SECONDS.toMillis(20);
	
	/**
	 * Passes the local version as a query parameter and returns the remote response unchanged,
	 * including non-2xx ones; any exception while building or sending becomes a bare 500 response,
	 * so callers only need to check the status.
	 */
	public static Response getJoinConfigFromRemote(String token, String address) {
		Client client;
        try {
            client = SelfSignedSSLClient.getAllTrustingSSLClient();
            return client.target("https://" + address + ":9443/rest/cluster/join-config/v2")
                    .queryParam("version", VersionInfo.getVersion()).request(MediaType.APPLICATION_JSON_TYPE)
                    .header("Authorization", "Bearer " + token).get();

        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Caught exception while trying to join cluster.", e);
            return Response.serverError().build();
        }
	}
	
	/**
	 * The anonymous object's public fields are serialised as the JSON body with username and
	 * password keys. Only a 200 response with a token entry yields a value; any other status, a
	 * missing token or any exception gives an empty Optional.
	 */
	public static Optional<String> loginToRemote(String address, String remoteUsername, String remotePassword) {
		String token = null;
		try {
			Client client = SelfSignedSSLClient.getAllTrustingSSLClient();
	        Response response = client.target("https://" + address + ":9443/rest/security/login")
	                .request(MediaType.APPLICATION_JSON_TYPE).post(Entity.json(
	                        new Object() {
	                            public String username = remoteUsername;
	                            public String password = remotePassword;
	                        }));
	        try {
	            if (response.getStatus() == Response.Status.OK.getStatusCode()) {
	                @SuppressWarnings({"unchecked", "rawtypes"})
	                Map<String, String> credentials = (Map) response.readEntity(new GenericType<Map<String, String>>() {
	                });
	    
	                token = credentials.get("token");
	            }
	            
	        } finally {
	            // Closing in finally releases the connection even when readEntity throws.
	            response.close();
	        }     
		} catch (Exception e) {
			 Slf4jLoggerManager.getSystemLogger().warn("Failed to login to remote server.", e);
		}
		return Optional.ofNullable(token);
	}
	
	/**
	 * Has no error handling, so exceptions from the request or from reading TestDetails reach the
	 * caller.
	 */
	public static TestDetails getDbOnlyTestDetails(String address) {
		Response response = SelfSignedSSLClient.getAllTrustingSSLClient()
				.target("https://" + address + ":9443/rest/test-details")
				.request(MediaType.APPLICATION_JSON_TYPE).get();
		return response.readEntity(TestDetails.class);
	}
	
	/**
	 * Runs on its own thread, so the caller returns at once; after three seconds it stops the
	 * server if there is one, then calls Bootstrap.shutdown(0). If server.stop throws, the
	 * exception is printed and shutdown is not reached.
	 */
	public static void scheduleShutdown(Server server) {
		  new Thread(){
              public final void run(){
                  try{
                      Thread.sleep(3000);
                      if(server != null){
                          server.stop();
                      }
                      Bootstrap.shutdown(0);
                  } catch(Exception e){
                      e.printStackTrace();

                  }
              }
          }.start();
	}
	
	/**
	 * Posts the local PgClusterConfig to the remote flock, trying up to three times. A non-200
	 * status pauses one second before the next try, but an exception retries at once. Example:
	 * 500, then an exception, then 200 succeeds on the third try. After three failures the checked
	 * ConfigurationException is thrown without being declared, through SneakyThrows.
	 */
	@SneakyThrows
	public static void joinPgFlock(String token, String address) {
		PgClusterConfig config = PgFlockFactory.getLocalConfig();
		Client client = SelfSignedSSLClient.getAllTrustingSSLClient();
		WebTarget target = client.target("https://" + address + ":9443/rest/cluster/database");
		boolean success = false;
		for (int i=0; i < 3; i++) {
			try {
				Response response = target.request(MediaType.APPLICATION_JSON_TYPE)
						.header("Authorization", "Bearer " + token)
						.post(Entity.entity(config, MediaType.APPLICATION_JSON_TYPE));
				int status = response.getStatus();
				// The body is never read, so the response is closed as soon as the status is
				// taken.
				response.close();
				if (status == 200) {
					success = true;
					break;
				}
				Slf4jLoggerManager.getSystemLogger().error("Get a non 200 response when joining flock {}", status);
				Thread.sleep(1000);
			} catch (Exception e) {
				Slf4jLoggerManager.getSystemLogger().error("Failed to join flock", e);
			}
		}
		if (!success) {
			throw new ConfigurationException("Failed to join flock");
		}
	}
	
	/**
	 * Removes this node's config from the remote flock by its id; the response is returned
	 * unchecked, and the probe methods ignore it in their finally blocks.
	 */
	public static Response leavePgFlock(String token, String address) {
		PgClusterConfig config = PgFlockFactory.getLocalConfig();
		Client client = SelfSignedSSLClient.getAllTrustingSSLClient();
		return client.target("https://" + address + ":9443/rest/cluster/database/" + config.getId())
				.request()
				.header("Authorization", "Bearer " + token)
				.delete();
	}
	
	/**
	 * Uses the same three-try pattern as joinPgFlock, but registers this node's internal_ip
	 * address as a cluster node instead of a database config.
	 */
	@SneakyThrows
	public static void joinAppOnlyHost(String token, String address) {
        Map<String, Object> value = new HashMap<String, Object>();
        value.put("address", Configuration.getProperty("internal_ip"));

        Client client = SelfSignedSSLClient.getAllTrustingSSLClient();
        boolean success = false;
        for (int i=0; i < 3; i++) {
	    	try {
	            Response response = client.target("https://" + address + ":9443/rest/cluster/node")
	                    .request(MediaType.APPLICATION_JSON_TYPE)
	                    .header("Authorization", "Bearer " + token)
	                    .post(Entity.entity(value, MediaType.APPLICATION_JSON_TYPE));
	    	    int status = response.getStatus();
	            response.close();
	            if (status == 200) {
					success = true;
					break;
				}
				Slf4jLoggerManager.getSystemLogger().error("Get a non 200 response when joining app only host {}", status);
				Thread.sleep(1000);
	        } catch (Exception e){
	        	Slf4jLoggerManager.getSystemLogger().error("Failed to join app only host", e);
	        }
       }
       if (!success) {
			throw new ConfigurationException("Failed to join app only host");
		}
	}
	
	/**
	 * Returns the raw response; the pairing code travels as the pairingCode query parameter.
	 */
	public static Response getStandaloneDatabasePairingConfig(String code, String address) {
		Client client = SelfSignedSSLClient.getAllTrustingSSLClient();
		return client.target("https://" + address + ":9443/rest/pair")
			.queryParam("pairingCode", code)
			.request(MediaType.APPLICATION_JSON_TYPE)
			.get();
	}
	
	/**
	 * Builds a PairingRequest with this node's internal_ip and the code; the local PostgreSQL
	 * config is attached only when includeDatabase is true.
	 */
	public static Optional<JSONObject> pairWithStandaloneDatabase(String code, String address, boolean includeDatabase) {
        PairingRequest pairingRequest = new PairingRequest();
        pairingRequest.setAddress(Configuration.getProperty("internal_ip"));
        pairingRequest.setCode(code);
        
        if (includeDatabase) {
            PgClusterConfig localConfig = PgFlockFactory.getLocalConfig();
            pairingRequest.setLocalDatabase(localConfig);
        }

        Client client = SelfSignedSSLClient.getAllTrustingSSLClient();
        client.target("https://" + address + ":9443/rest/pair")
            .request(MediaType.APPLICATION_JSON_TYPE)
            .post(Entity.entity(pairingRequest, MediaType.APPLICATION_JSON_TYPE));
        
        // The pairing response is not read; the result is always empty
        return Optional.empty();
	} 

	/**
	 * True when VersionCompare ranks the given version equal to or above 8.0.0; 8.0.0 itself
	 * passes because a result of 0 counts.
	 */
	public static boolean checkCompatibleVersion(String version) {
		if (VersionCompare.compareVersions(version, "8.0.0") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Starts an echo server on the given port, then asks the remote to connect back to serverAddr
	 * on that port. Only a 204 reply counts as success; any other status yields failed_local_probe
	 * with the port number. An IOException anywhere in the block, including creating or closing
	 * the echo server, is reported as port_bind. The echo server is closed by try-with-resources
	 * once the remote has answered.
	 */
	@SneakyThrows
	public static Stream<ConfigurationError> probeLocal(String token, String address, String serverAddr, int port) {
        try (EchoServer echoServer = new EchoServer(port)) {
        	// The echo server needs its own thread so it can accept the remote's connection while
        	// this thread waits on the REST call.
        	new Thread(echoServer).start();
        	Response response = SelfSignedSSLClient.getAllTrustingSSLClient().target("https://" + address + ":9443/rest/cluster/check-port")
            		.request(MediaType.APPLICATION_JSON_TYPE)
            		.header("Authorization", "Bearer " + token)
        			.post(Entity.entity(new CheckPort(serverAddr, port), MediaType.APPLICATION_JSON_TYPE));
        	// fromStatusCode returns null for codes JAX-RS does not list, and that also fails the
        	// NO_CONTENT test.
        	Response.Status status = Response.Status.fromStatusCode(response.getStatus());
        	if (status != Response.Status.NO_CONTENT) {
        		Slf4jLoggerManager.getSystemLogger().warn(response.getStatusInfo().toString());
        		return Stream.of(new ConfigurationError("failed_local_probe", Integer.toString(port)));
        	} else {
        		return Stream.empty();
        	}
        } catch (IOException e) {
        	Slf4jLoggerManager.getSystemLogger().info(String.format("Failed to bind to port %d", port), e);
            return Stream.of(new ConfigurationError("port_bind", Integer.toString(port)));
        } 	
	}
	
	/**
	 * Checks that this node can join the remote Ignite cluster as a client. It joins the flock,
	 * fills connection pools 0 to 3, initialises a new AppDataManager, builds a self-signed
	 * certificate from the stored local RSA keys for Ignite SSL, starts a client node that
	 * discovers only the join address, reads the serverlist cache, and closes the node. SQL,
	 * AppData and class-loading failures become a probe_cluster error, a missing JSON property
	 * becomes bad_json, and other exceptions propagate; the finally block runs in every case.
	 */
	public static Stream<ConfigurationError> probeIgnite(JSONObject server, String token) {
		// Saved because AppDataManager.initialise below replaces the singleton; the finally block
		// puts it back.
		final AppDataManager testAppDataManager = AppDataManager.getInstance();
    	String address = null;
		try {
			address = server.getString("join_internal_ip");
			// The flock is joined before the pools below connect to the remote databases.
			joinPgFlock(token, address);
			
			String appUrl = server.getString("app_db_url");
	        String appUsername = server.getString("app_db_username");
	        String appPassword = server.getString("app_db_password");
	        String basicAcUrl = server.getString("basic_ac_db_url");
	        String basicAcUsername = server.getString("basic_ac_db_username");
	        String basicAcPassword = server.getString("basic_ac_db_password");
	        String dbChoice = server.getString("db_choice");
	        
	        // Any value other than POSTGRESQL is rejected before Ignite or the pools are
	        // configured; the finally block still leaves the flock.
	        if (!dbChoice.equals("POSTGRESQL")) {
	        	throw RestErrorException.build(Response.Status.BAD_REQUEST, "unknown_db_choice");
            }
            String driver = "org.postgresql.Driver";
			
			// Client mode lets the probe join the topology without the node taking part in storing
			// cache data.
			IgniteConfiguration myIgniteConfig = new IgniteConfiguration();
        	AtomicConfiguration sequenceCfg = new AtomicConfiguration();
        	sequenceCfg.setCacheMode( CacheMode.REPLICATED );
        	myIgniteConfig.setAtomicConfiguration( sequenceCfg );
        	
        	CacheConfiguration cacheConfig = new CacheConfiguration();
        	cacheConfig.setAtomicityMode(CacheAtomicityMode.ATOMIC);
        	cacheConfig.setCacheMode( CacheMode.REPLICATED );
        	// The name "*" makes this configuration a template that applies to any cache created
        	// by name, such as serverlist below.
        	cacheConfig.setName("*");
        	myIgniteConfig.setCacheConfiguration( cacheConfig );
        	myIgniteConfig.setClientMode( true );
        	
        	/**
        	 * retry until each connection pool has been set up
        	 */
        	while(DatabaseConnectionPool.getPool(0) == null){
        		DatabaseConnectionPool.setPool(0, driver, appUrl, appUsername, appPassword);
        	}
        	while(DatabaseConnectionPool.getPool(1) == null){
        		DatabaseConnectionPool.setPool(1, driver, basicAcUrl, basicAcUsername, basicAcPassword);
        	}
        	while(DatabaseConnectionPool.getPool(2) == null){
        		DatabaseConnectionPool.setPool(2, driver, appUrl, appUsername, appPassword);
        	}
        	while(DatabaseConnectionPool.getPool(3) == null){
        		DatabaseConnectionPool.setPool(3, driver, basicAcUrl, basicAcUsername, basicAcPassword);
        	}

			DatabasePrincipalManagementProvider principalManagementProvider = new DatabasePrincipalManagementProvider(RBACPrincipal.SYSTEM, new Metrics());
			// Replaces the process-wide AppDataManager, which the encryption keys are then read
			// through.
			AppDataManager.initialise(principalManagementProvider, null, false, new Metrics());

			EncryptionKeysDAO encryptionKeysDAO = AppDataManager.getInstance().getEncryptionKeysDB();

            // On any failure here the warning is logged and Ignite starts without an SSL context
            // factory.
            try{
                SslContextInMemoryFactory sslContextInMemoryFactory = new SslContextInMemoryFactory();

                LocalDateTime now = LocalDateTime.of(2000, 12, 1, 1, 0);
        	    X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        	    nameBuilder.addRDN(BCStyle.OU, "OU");
        	    nameBuilder.addRDN(BCStyle.O, "O");
        	    nameBuilder.addRDN(BCStyle.CN, "CN");
        	    // The certificate is valid from one minute before the fixed now value to fifty
        	    // years after it.
        	    LocalDateTime notBefore =  now.minus(1, ChronoUnit.MINUTES);
        	    LocalDateTime notAfter = now.plus(50, ChronoUnit.YEARS);
        	    BigInteger certSerialNumber = new BigInteger("179576440737122317507127160494234361877");
        	    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        	    Base64Decoder base64Decoder = new Base64Decoder();
        	    String localPublicRSAKeyV4 = encryptionKeysDAO.retrieve(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4);
        	    String localPrivateRSAKeyV4 = encryptionKeysDAO.retrieve(EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4);

        	    myIgniteConfig.setGridLogger(new Slf4jLogger());
        	    // The stored keys are base64; the public key is decoded as X.509
        	    // SubjectPublicKeyInfo and the private key as PKCS#8. Issuer and subject are the
        	    // same built name, so the certificate is self-signed.
        	    PublicKey publicRSAKey = keyFactory.generatePublic(new X509EncodedKeySpec(base64Decoder.decode(localPublicRSAKeyV4)));
        	    PrivateKey privateRSAKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(base64Decoder.decode(localPrivateRSAKeyV4)));
        	    X509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(nameBuilder.build(), certSerialNumber, Date.from(notBefore.atZone(ZoneId.systemDefault()).toInstant()), Date.from(notAfter.atZone(ZoneId.systemDefault()).toInstant()), nameBuilder.build(), publicRSAKey);
        	    ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(privateRSAKey);
                sslContextInMemoryFactory.setCertificate(new JcaX509CertificateConverter().getCertificate(certificateBuilder.build(contentSigner)));

                myIgniteConfig.setSslContextFactory(sslContextInMemoryFactory);
            }catch (Exception e){
                Slf4jLoggerManager.getSystemLogger().warn("Exception creating the SSL context factory.", e);
            }

			// Discovery knows only the join address. A port range of 0 fixes the local discovery
			// port, so if DISCOVERY_PORT is taken the start fails instead of trying the next port.
			TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
	        ipFinder.setAddresses(Collections.singleton(server.getString("join_internal_ip")));
	        TcpDiscoverySpi spi = new TcpDiscoverySpi();
	        spi.setIpFinder(ipFinder);
	        spi.setLocalPort(IgniteClusterServer.DISCOVERY_PORT);
	        spi.setLocalPortRange(0);
	        myIgniteConfig.setDiscoverySpi(spi);
			myIgniteConfig.setPeerClassLoadingEnabled(false);
				
	        // A fresh random consistent id makes every probe join as a new node.
	        myIgniteConfig.setConsistentId(UUID.randomUUID());
	        // NOOP leaves the client node running if it becomes segmented from the cluster.
	        myIgniteConfig.setSegmentationPolicy(SegmentationPolicy.NOOP);
			
	        Ignite ignite = Ignition.start(myIgniteConfig);
	        // Creating or opening serverlist and reading its size checks that the client can run
	        // cache operations on the cluster.
	        IgniteCache serverListCache = ignite.getOrCreateCache("serverlist");
	        int clusterSize = serverListCache.size(CachePeekMode.ALL);
	        if (clusterSize < 0) {
	        	throw RestErrorException.build(Response.Status.SERVICE_UNAVAILABLE, "probe_cluster");
	        }
	        ignite.close();
	        
	        return Stream.empty();
		} catch (SQLException | AppDataException | ClassNotFoundException e) {
			Slf4jLoggerManager.getSystemLogger().info("Failed to probe ignite.", e);
			return Stream.of(new ConfigurationError("probe_cluster"));
		} catch (JSONException e) {
			Slf4jLoggerManager.getSystemLogger().info("Missing property", e);
			throw RestErrorException.build(Response.Status.BAD_REQUEST, "bad_json");
		} finally {
			// Runs on every exit, including the RestErrorException paths, so the earlier
			// AppDataManager is restored and the flock registration is removed.
			AppDataManager.setInstance(testAppDataManager);
			if (address != null) {
				leavePgFlock(token, address);
			}
		} 
	}
	
	/**
	 * Joins the flock, then retries doProbeFlock with one-second pauses until it returns null or
	 * the time budget runs out, and returns the last error. Example: if the database first answers
	 * on the third try, about two seconds in, the stream is empty. If joining alone uses the whole
	 * budget, no attempt is made and the initial probe_database error is returned. Interrupts
	 * during the pause are ignored.
	 */
	public static Stream<ConfigurationError> probeFlock(JSONObject server, String token) {
		String address = null;
    	try {
    		ConfigurationError error = new ConfigurationError(PROBE_DATABASE);
    		long startTime = System.currentTimeMillis();
    		address = server.getString("join_internal_ip");
			joinPgFlock(token, address);
			while (error != null && (System.currentTimeMillis() - startTime < MAX_FLOCK_PROBE_TIME)) {
				error = doProbeFlock(server, token, address);
				try {
					Thread.sleep(TimeUnit.SECONDS.toMillis(1));
				} catch (InterruptedException ignore) {
				}
			}
			return error != null ? Stream.of(error) : Stream.empty();
		} catch (JSONException e) {
			Slf4jLoggerManager.getSystemLogger().info("Missing property", e);
			throw RestErrorException.build(Response.Status.BAD_REQUEST, "bad_json");
		} finally {
			if (address != null) {
				leavePgFlock(token, address);
			}
		}
	}

	/**
	 * Opens a JDBC connection with the app database credentials and runs SELECT 1; null means the
	 * database answered. An SQLException returns probe_database so probeFlock tries again, while a
	 * missing property throws bad_json and ends the whole probe.
	 */
	private static ConfigurationError doProbeFlock(JSONObject server, String token, String address) {
		try {
			String userDbUrl = server.getString("app_db_url");
			String userDbUsername = server.getString("app_db_username");
			String userDbPassword = server.getString("app_db_password");
	
			Connection conn = DriverManager.getConnection(userDbUrl, userDbUsername, userDbPassword);
			PreparedStatement ps = conn.prepareStatement("SELECT 1");
			ps.execute();	
		
			return null;
		} catch (SQLException e) {
			Slf4jLoggerManager.getSystemLogger().info("Failed to connect to remote flock.", e);
			return new ConfigurationError(PROBE_DATABASE);
		} catch (JSONException e) {
			Slf4jLoggerManager.getSystemLogger().info("Missing property", e);
			throw RestErrorException.build(Response.Status.BAD_REQUEST, "bad_json");
		}
	}
	
	/**
	 * Asks the paired host for its PostgreSQL port and connects to its postgres database with no
	 * credentials. A refusal whose message mentions pg_hba still counts as success, because the
	 * server was reached and rejected the connection only by host-based auth rules; any other
	 * SQLException gives 503 probe_database.
	 */
	public static void probeFlockEmptyDb(JSONObject server) {
		try {
			String address = server.getString("pair_ip");
			TestDetails testDetails = ClusterUtil.getDbOnlyTestDetails(address);
			String url = String.format("jdbc:postgresql://%s:%d/postgres", address, testDetails.getPort());
			
			DriverManager.getConnection(url);
		} catch (JSONException e) {
			throw RestErrorException.build(Response.Status.BAD_REQUEST, "bad_json");
		} catch (SQLException e) {
			if (!e.getMessage().contains("pg_hba")) {
				throw RestErrorException.build(Response.Status.SERVICE_UNAVAILABLE, "probe_database");
			}
		} 
	}
	
	/**
	 * A missing cluster_type gives optString's empty string, which fails the check; the comparison
	 * ignores case, so ENTERPRISE passes.
	 */
	public static Stream<ConfigurationError> isEnterpriseCluster(JSONObject instances) {
		String clusterType = instances.optString("cluster_type");
		if (!"enterprise".equalsIgnoreCase(clusterType)) {
			return Stream.of(new ConfigurationError("cluster_type"));
		} else {
			return Stream.empty();
		}
	}
	
	/**
	 * Unlike isEnterpriseCluster, a missing cluster_type passes; only a value other than standard,
	 * ignoring case, is an error.
	 */
	public static Stream<ConfigurationError> isStandardCluster(JSONObject instances) {
		if (instances.has("cluster_type") && !"standard".equalsIgnoreCase(instances.getString("cluster_type"))) {
			return Stream.of(new ConfigurationError("cluster_type"));
		} else {
			return Stream.empty();
		}
	}
}
