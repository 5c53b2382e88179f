/*
 * Runs jobs that need the licensed main server running with its HTTPS connector on 9443. Before
 * any test runs, the server name is set to node1, the HTTPS port is set, and SSL is restarted
 * through the NetworkServer's private web server field. ServerDir starts a second server process
 * in its own directory, either with a switch or as the install wizard. Those processes then talk
 * to the main server over REST. Other tests drive the cluster server provider in process: the
 * encoder media info cache and the certificate pinning of node-to-node calls.
 */
package com.fennoza.server.startup;

import com.fennoza.protocol.security.crypto.evbasiccrypto.CryptoUtils;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ClusterServerProvider;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.tms.EncoderMediaInfo;
import com.fennoza.server.tms.EncoderMediaInfoManager;
import com.fennoza.server.web.WebServer;
import com.fennoza.server.webservices.LicensedWebServer;
import com.fennoza.server.webservices.rest.util.RemoteServerSSLClient;

import com.fennoza.server.UUID;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.ProcessingException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static com.fennoza.server.webservices.LicensedWebServer.ADMIN;
import static com.fennoza.server.webservices.LicensedWebServer.ADMIN_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Jobs that need a running, licensed server: the main web server started behind the licence gate
 * (LicensedWebServer) with its HTTPS connector on 9443, where the switches and the install wizard
 * of a second server look for it. The switches run as their own process in their own directory.
 */
public class LicensedServerJobsTest {

    @ClassRule
    public static final LicensedWebServer SERVER = new LicensedWebServer();

    /**
     * This is the REST path where the server reports its stored public keys; the tests read
     * local_public_rsa_key_v4 from it.
     */
    private static final String KEYS = "/rest/server/encryptionpack/publickeys";

    @BeforeClass
    public static void httpsOn9443() throws Exception {
        Configuration.setProperty("server_name", "node1");   // as the install wizard sets it
        Configuration.setProperty("web_manager_https_port", "9443");
        // The web server is a private field of NetworkServer, so reflection is needed to restart
        // SSL with the port set just above.
        Field f = NetworkServer.class.getDeclaredField("m_web_server");
        f.setAccessible(true);
        ((WebServer) f.get(LicensedWebServer.server)).restartSSL(false);
    }

    /** Runs a switch that asks for the EdgeVis user name and password, answering them. */
    private static int interactive(ServerDir d, String sw) throws Exception {
        // The switch reads the user name, the password and a blank line from its input; closing
        // the stream gives it end of input.
        Process p = d.start(sw);
        p.getOutputStream().write((ADMIN + "\n" + ADMIN_PASSWORD + "\n\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // A switch that is still running after 60 s fails the test instead of blocking it.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    public void uploadKeysStoresTheConfiguredKeysAndChangeKeysReplacesThem() throws Exception {
        Map<EVKeyName, String> v1 = CryptoUtils.generateEncodedRSAKeyPair(), v4 = CryptoUtils.generateEncodedRSAKeyPairV4();
        // Each config.ini line has the form "key= value"; the first line is the internal IP,
        // followed by the v1 and v4 key pairs by key name.
        StringBuilder ini = new StringBuilder("internal_ip= 127.0.0.1\n");
        v1.forEach((k, v) -> ini.append(k).append("= ").append(v).append('\n'));
        v4.forEach((k, v) -> ini.append(k).append("= ").append(v).append('\n'));
        try (ServerDir d = new ServerDir()) {
            d.write("config.ini", ini.toString());
            assertEquals(0, interactive(d, "-uploadkeys"));
            // After the upload, the server's stored v4 public key must equal the one written into
            // config.ini.
            String stored = LicensedWebServer.admin("GET", KEYS, null, 200).json().getString("local_public_rsa_key_v4");
            assertEquals(v4.get(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4), stored);

            assertEquals(0, interactive(d, "-changekeys"));
            // changekeys must replace the stored key, so it no longer equals the uploaded one.
            assertNotEquals(stored, LicensedWebServer.admin("GET", KEYS, null, 200).json().getString("local_public_rsa_key_v4"));
            // Waits up to 50 × 200 ms, about 10 s, for the shutdown.request file to appear.
            for (int i = 0; i < 50 && !Files.exists(Paths.get("shutdown.request")); i++)
                Thread.sleep(200);   // the server asks to be restarted 3 s after the change
            // The request file holds "0".
            assertEquals("0", Files.readString(Paths.get("shutdown.request")));
        } finally {
            // The request file is deleted in finally so it cannot affect later runs.
            Files.deleteIfExists(Paths.get("shutdown.request"));
        }
    }

    @Test
    public void encoderMediaInfoGoesThroughTheClusterServersCache() {
        EncoderMediaInfoManager manager = new EncoderMediaInfoManager();   // as NetworkServer sets it up
        // The manager gets the cluster server's cache, so add and lookup go through that cache
        // rather than a local store.
        manager.setCache(ClusterServerProvider.get().getEncoderMediaInfoCache());
        java.util.UUID encoder = java.util.UUID.randomUUID();
        manager.add(new EncoderMediaInfo(100, 200, encoder, "enc1", java.util.UUID.randomUUID()));
        // Looking up the media info by encoder UUID returns the entry added above, with its
        // encoder name.
        assertEquals("enc1", manager.getMediaInfosForEncoder(encoder).iterator().next().getEncoderName());
    }

    @Test
    public void nodeToNodeCallReachesOnlyTheCertificateTheNodePublished() throws Exception {
        ClusterServer cluster = ClusterServerProvider.get();
        ServerInfo node = cluster.getServerInfo();
        // The certificate the node published is kept so it can be put back afterwards.
        X509Certificate published = cluster.getWebAPICertificate(node).get();
        String token = LicensedWebServer.adminToken();
        // The token is fetched once and handed to the client through a supplier.
        RemoteServerSSLClient client = new RemoteServerSSLClient(cluster, node, () -> token);
        // A 404 for an unknown encoder shows that the request reached the node and was handled
        // there.
        assertEquals(404, client.delete("/encoders/nope/firmware").getStatus());   // reached the node

        // Another certificate published for the node: the one it serves is refused and nothing is sent.
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=node1");
        cluster.setWebAPICertificate(new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
            new Date(System.currentTimeMillis() + 86_400_000L), name, other.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(other.getPrivate()))));
        try {
            // The node still serves its own certificate, which no longer matches the published
            // one, so the call fails with ProcessingException.
            assertThrows(ProcessingException.class, () -> client.delete("/encoders/nope/firmware"));
        } finally {
            // The published certificate is restored even if the assertion fails, so later tests
            // still reach the node.
            cluster.setWebAPICertificate(published);
        }
    }

    @Test
    public void wizardOfASecondServerFetchesTheJoinConfigurationFromTheFirst() throws Exception {
        try (ServerDir w = new ServerDir()) {
            // ServerDir starts with no config.ini, so the second server comes up as the install
            // wizard.
            w.start();   // no config.ini: the install wizard
            // The password is left off the path so each call can append either the right or a
            // wrong one.
            String node = "/rest/node/127.0.0.1?userName=" + ADMIN + "&password=";
            HttpResponse<String> r = w.call(node + ADMIN_PASSWORD, null);
            // Clustering is still off on the first server, so its 503 and reason are passed back
            // through the wizard.
            assertEquals(503, r.statusCode());   // the first server's error is passed on
            assertEquals("clustering_disabled", new JSONObject(r.body()).getString("reason"));
            // A wrong password gives 403.
            assertEquals(403, w.call(node + "x", null).statusCode());

            // Turning clustering on makes the same wizard call return the join configuration.
            LicensedWebServer.admin("PUT", "/rest/cluster/enable", new JSONObject().put("enabled", true), 200);
            JSONObject join = new JSONObject(w.call(node + ADMIN_PASSWORD, null).body());
            // The join configuration carries the first server's UUID, internal IP, name and
            // database URL.
            assertEquals(UUID.getServerUUID().toString(), join.getString("server_uuid"));
            assertEquals("127.0.0.1", join.getString("join_internal_ip"));
            assertEquals("node1", join.getString("server_name"));
            assertEquals(Configuration.getProperty("app_db_url"), join.getString("app_db_url"));

            // Joining adds the node to the first server's PostgreSQL flock: a Derby server refuses it.
            join.put("internal_ip", "127.0.0.1").put("remote_ip", "127.0.0.1").put("cluster_node_name", "node2").put("cluster_capable", true)
                .put("cluster_node_roles", "NETWORK_SERVER").put("join_ip", "127.0.0.1").put("join_user", ADMIN).put("join_password", ADMIN_PASSWORD);
            r = w.call("/rest/config", join.toString());
            // With these join fields the wizard's config call fails with 500 and
            // configuration_error.
            assertEquals(500, r.statusCode());
            assertEquals("configuration_error", new JSONObject(r.body()).getString("reason"));
        }
    }
}
