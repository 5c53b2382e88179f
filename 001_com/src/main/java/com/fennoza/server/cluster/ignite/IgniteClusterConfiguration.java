package com.fennoza.server.cluster.ignite;

import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.data.model.dao.EncryptionKeysDAO;
import com.fennoza.server.security.ignite.SslContextInMemoryFactory;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.number.Base64Decoder;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.AtomicConfiguration;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.configuration.TransactionConfiguration;
import org.apache.ignite.logger.slf4j.Slf4jLogger;
import org.apache.ignite.plugin.segmentation.SegmentationPolicy;
import org.apache.ignite.spi.communication.CommunicationSpi;
import org.apache.ignite.spi.discovery.DiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Ignite cluster configuration, which handles the different modes of ignites
 * cluster (i.e. Client and Server) when connecting to the cluster. Also sets
 * up the SSL context for the ignite layer.
 */
public class IgniteClusterConfiguration {

    /**
     * Local port used for TCP discovery.
     */
    private final static int INTERNAL_SERVER_DISCOVERY_PORT = 47500;

    /**
     * Construct a server config for ignite which configures the serverInfo,
     * ipFinder, spi and encKeyDB. Once configured this can be used to start
     * ignite with all cluster and network configuration set.
     *
     * @param serverInfo      Local serverInfo information
     * @param versionedFinder The IP Finder
     * @param spi             Network spi
     * @param encKeyDB        Database to retrieve private keys from
     * @return A valid {@link IgniteConfiguration}
     */
    public static IgniteConfiguration serverConfig(ServerInfo serverInfo,
                                                   VersionedTcpDiscoveryIpFinder versionedFinder,
                                                   CommunicationSpi spi,
                                                   EncryptionKeysDAO encKeyDB) {

        // The server and client configurations differ only in the discovery timeouts and client
        // mode.
        final TcpDiscoverySpi disco = new TcpDiscoverySpi();
        disco.setLocalAddress(Configuration.getProperty("internal_ip"));
        disco.setLocalPort(INTERNAL_SERVER_DISCOVERY_PORT);
        // With a range of 0, only port 47500 is tried. If that port is taken, discovery fails
        // instead of moving to the next port.
        disco.setLocalPortRange(0);
        // Servers wait 5 s on discovery network operations; the client config allows 10 s.
        disco.setNetworkTimeout(TimeUnit.SECONDS.toMillis(5));
        disco.setIpFinder(versionedFinder);

        IgniteConfiguration cfg = buildConfig(serverInfo, disco, spi, encKeyDB);

        return cfg;
    }

    /**
     * Builds the base ignite configuration, using just the serverInfo and
     * mutable disco and spi. This means ignite can be set in the mode required
     * for the running configuration
     *
     * @param serverInfo The serverInfo information
     * @param disco      The discovery
     * @param spi        The network spi
     * @param encKeyDB   Encryption key database
     * @return The ignite configuration which can now be used to start ignite
     */
    private static IgniteConfiguration buildConfig(ServerInfo serverInfo,
                                                   DiscoverySpi disco,
                                                   CommunicationSpi spi,
            EncryptionKeysDAO encKeyDB) {

        IgniteConfiguration cfg = new IgniteConfiguration();
        // Setting both connectors to null disables the REST and thin client endpoints, so nodes
        // are reached only through discovery and communication.
        cfg.setConnectorConfiguration(null);
        cfg.setClientConnectorConfiguration(null);
        // This uses the same internal_ip as the discovery local address, so both bind to one
        // interface.
        cfg.setLocalHost(Configuration.getProperty("internal_ip"));

        // Replicated atomic data structures
        final AtomicConfiguration atomicConfiguration
            = new AtomicConfiguration();
        // Atomic data structures are replicated, so each server node holds a full copy.
        atomicConfiguration.setCacheMode(CacheMode.REPLICATED);
        cfg.setAtomicConfiguration(atomicConfiguration);

        // Peer class loading stays off so no node can distribute code to
        // the other nodes
        cfg.setPeerClassLoadingEnabled(false);

        // User attributes carrying the version and the node name of this node
        Map<String, String> attr = new HashMap<>();
        attr.put("TVI_VERSION", serverInfo.getVersion());
        // The minimum version is fixed and matches the one LocalTcpDiscoveryIpFinder passes.
        attr.put("TVI_MINIMUM_VERSION", "8.0.0");
        attr.put("TVI_NODE_NAME", serverInfo.getFriendlyName());
        cfg.setUserAttributes(attr);

        // Replicated all
        final CacheConfiguration cache = new CacheConfiguration();
        cache.setCacheMode(CacheMode.REPLICATED);
        cache.setAtomicityMode(CacheAtomicityMode.ATOMIC);
        // The name "*" makes this a template for every cache created without its own
        // configuration, so such caches are replicated and atomic.
        cache.setName("*");
        cfg.setCacheConfiguration(cache);

        // Setup the unique identifier
        cfg.setConsistentId(serverInfo.uuid);

        // Set the passed discovery
        cfg.setDiscoverySpi(disco);

        // Set the passed network
        cfg.setCommunicationSpi(spi);

        // No SegmentationResolvers are implemented, let's not implement the
        // segmentation policy in that case
        cfg.setSegmentationPolicy(SegmentationPolicy.NOOP);

        // Timeout for transactions that block a partition map exchange
        final TransactionConfiguration txCfg = new TransactionConfiguration();
        // A transaction holding up a partition map exchange is limited to 30 s.
        txCfg.setTxTimeoutOnPartitionMapExchange(TimeUnit.SECONDS.toMillis(30));
        cfg.setTransactionConfiguration(txCfg);

        // Setup SSL
        setUpIgniteLayerSsl(encKeyDB, cfg);

        // SSL setup runs last and throws ClusterException on any failure, so a configuration is
        // never returned without an SSL context factory.
        return cfg;
    }

    /**
     * Sets on the config the ssl context for the in memory certificate. This
     * is stored in the database under keys:
     * {@link EVKeyName#LOCAL_PUBLIC_RSA_KEY_V4}
     * {@link EVKeyName#LOCAL_PRIVATE_RSA_KEY_V4}
     * If the certificate cannot be created then a {@link ClusterException}
     * is thrown, so the node does not join the cluster without SSL.
     *
     * @param encKeyDB DB connection to retrieve the keys from
     * @param cfg      The ignite configuration
     */
    private static void setUpIgniteLayerSsl(EncryptionKeysDAO encKeyDB,
                                            IgniteConfiguration cfg) {

        // Any failure here, including a missing or malformed key, is logged and rethrown as
        // ClusterException.
        try {
            // Setup SSL context
            SslContextInMemoryFactory sslContextFactory
                = new SslContextInMemoryFactory();

            // Fixed start date so every node builds the same certificate
            LocalDateTime startDate = LocalDateTime.of(2000, 12, 1,
                1, 0);

            // Self-signed certificate DN
            X500NameBuilder x500NameBldr1 = new X500NameBuilder(BCStyle.INSTANCE);
            x500NameBldr1.addRDN(BCStyle.OU, "OU");
            x500NameBldr1.addRDN(BCStyle.O, "O");
            x500NameBldr1.addRDN(BCStyle.CN, "CN");

            // The validity runs from one minute before the fixed start, 2000-12-01 00:59, to 50
            // years after it, 2050-12-01 01:00.
            LocalDateTime notBefore = startDate.minus(1, ChronoUnit.MINUTES);
            LocalDateTime notAfter = startDate.plus(50, ChronoUnit.YEARS);
            // A fixed serial, together with the fixed dates and names, keeps the certificate
            // determined by the stored keys alone.
            BigInteger certSerial = new BigInteger("179576440737122317507127160494234361877");
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pK;
            PrivateKey privK;
            Base64Decoder decoder = new Base64Decoder();

            // The keys are stored as base 64 encoded strings
            String pubKeyB64 = encKeyDB.retrieve(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4);
            String privKeyB64 = encKeyDB.retrieve(EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4);

            cfg.setGridLogger(new Slf4jLogger());

            // The public key must be DER X.509 SubjectPublicKeyInfo and the private key DER
            // PKCS#8, both RSA. Otherwise these calls throw.
            pK = kf.generatePublic(new X509EncodedKeySpec(decoder.decode(pubKeyB64)));
            privK = kf.generatePrivate(new PKCS8EncodedKeySpec(decoder.decode(privKeyB64)));

            // Issuer and subject are built from the same name builder, so the certificate is
            // self-signed with the node's own key pair.
            X509v3CertificateBuilder v3CertGen = new JcaX509v3CertificateBuilder(x500NameBldr1.build(),
                certSerial,
                Date.from(notBefore.atZone(ZoneId.systemDefault()).toInstant()),
                Date.from(notAfter.atZone(ZoneId.systemDefault()).toInstant()),
                x500NameBldr1.build(),
                pK);
            // The certificate is signed with SHA-256 and RSA, using the private key that matches
            // the public key.
            ContentSigner   sigGen  = new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(privK);
            X509Certificate cert    = new JcaX509CertificateConverter().getCertificate(v3CertGen.build(sigGen));

            sslContextFactory.setCertificate(cert);
            cfg.setSslContextFactory(sslContextFactory);
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger()
                              .error("Failed to create SSL context for Ignite.",
                           e);
            throw new ClusterException(e);
        }
    }

    /**
     * Construct a client config for ignite which configures the serverInfo,
     * ipFinder, spi and encKeyDB. Once configured this can be used to start
     * ignite with all cluster and network configuration set.
     *
     * @param serverInfo      Local serverInfo information
     * @param versionedFinder The IP Finder
     * @param spi             Network spi
     * @param encKeyDB        Database to retrieve private keys from
     * @return A valid {@link IgniteConfiguration}
     */
    public static IgniteConfiguration clientConfig(ServerInfo serverInfo,
                                                   VersionedTcpDiscoveryIpFinder versionedFinder,
                                                   CommunicationSpi spi,
                                                   EncryptionKeysDAO encKeyDB) {

        // The client gets a longer network timeout than a server and a join timeout. The join
        // limit makes start fail if no server answers within 10 s.
        final TcpDiscoverySpi disco = new TcpDiscoverySpi();
        disco.setLocalAddress(Configuration.getProperty("internal_ip"));
        disco.setLocalPort(INTERNAL_SERVER_DISCOVERY_PORT);
        disco.setLocalPortRange(0);
        disco.setNetworkTimeout(TimeUnit.SECONDS.toMillis(10));
        disco.setJoinTimeout(TimeUnit.SECONDS.toMillis(10));
        disco.setIpFinder(versionedFinder);

        IgniteConfiguration cfg = buildConfig(serverInfo, disco, spi, encKeyDB);
        // Client mode is set after the shared build, so every other setting stays identical to the
        // server config.
        cfg.setClientMode(true);

        return cfg;
    }

}
