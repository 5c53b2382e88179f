/*
 * Builds the objects that manage a replicated Postgres flock from server configuration properties.
 * It covers the local cluster config and the platform-specific cluster, the default config for a
 * new flock, and per-IP access rules. It also supplies management DAOs, the disk backup manager,
 * the messaging service and a self-signed SSL key pair. getFlockInfo reads member statuses through
 * a fresh management DAO and merges in standbys that are configured but have not yet reported. It
 * then turns the standby counts into one flock health value. All state is static: the metric
 * registry passed to new clusters, a lazily created backup manager, and a cache of
 * direct-connection DAOs keyed by request.
 */
package com.fennoza.server;

import com.codahale.metrics.MetricRegistry;
import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.cluster.PgClusterStatus;
import com.fennoza.postgres.bean.cluster.PgCredentials;
import com.fennoza.postgres.bean.cluster.PgSSLKeyPair;
import com.fennoza.postgres.bean.cluster.PgUserACL;
import com.fennoza.postgres.bean.flock.PgDirectManageDaoRequest;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.bean.flock.PgFlockInfo;
import com.fennoza.postgres.constants.flock.PgFlockClusterRole;
import com.fennoza.postgres.constants.flock.PgFlockClusterStatus;
import com.fennoza.postgres.constants.flock.PgFlockStatus;
import com.fennoza.postgres.dao.PgManagementDao;
import com.fennoza.postgres.dao.impl.SimplePgManagementDao;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterBackupManager;
import com.fennoza.postgres.service.PgMessagingService;
import com.fennoza.postgres.service.impl.FileSystemBackupManager;
import com.fennoza.postgres.service.impl.LinuxPgCluster;
import com.fennoza.postgres.service.impl.SimplePgMessagingService;
import com.fennoza.postgres.service.impl.WindowsPgCluster;
import com.fennoza.postgres.util.PgUrlUtil;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.webservices.rest.EnhancedPgClusterStatus;
import com.fennoza.utils.OSUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemWriter;
import org.bouncycastle.cert.CertIOException;
import java.security.cert.CertificateException;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Utility class for getting various objects for Postgres Flock.
 */
public class PgFlockFactory
{
    /**
     * Created on the first getDiskBackupManager call and reused on every later call.
     */
    private static FileSystemBackupManager fileSystemBackupManager = null;
    /**
     * One DAO per distinct request key, built once by computeIfAbsent and then shared by all
     * callers that pass an equal request.
     */
    private static Map<PgDirectManageDaoRequest, PgManagementDao> daoCache = new ConcurrentHashMap<>();

    /**
     * Handed to every cluster that getLocalCluster builds, so it must be set before that call;
     * otherwise null is passed.
     */
    private static MetricRegistry metricsRegistry;

    public static void setMetricRegistry(MetricRegistry metricsRegistry) {
        PgFlockFactory.metricsRegistry = metricsRegistry;
    }

    /**
     * Lombok rethrows checked exceptions from this body without declaring them, so callers may see
     * them unchecked.
     */
    @SneakyThrows
    public static PgFlockInfo getFlockInfo()
    {
        // The management DAO is new on each call and is closed when the block exits.
        try (PgManagementDao mgr = getFlockManagementDao()) {

            // colect everything we know about the members of the flock
            List<EnhancedPgClusterStatus> clusterStatuses = mgr.getAllMemberStatus().stream()
                    .map(EnhancedPgClusterStatus::new)
                    .collect(Collectors.toList());

            // the config also knows of some members which haven't reported any status yet
            Set<String> knownClusterIds = clusterStatuses.stream()
                    .map(PgClusterStatus::getId)
                    .collect(Collectors.toSet());

            // A standby in the flock config with no reported status gets a placeholder entry, so
            // it still counts toward the standby total.
            mgr.getFlockConfig().getStandbys().stream()
                    .filter(s -> !knownClusterIds.contains(s.getId()))
                    .map(PgFlockFactory::getPhantomStatus)
                    .map(EnhancedPgClusterStatus::new)
                    .forEach(clusterStatuses::add);

            // Phantom entries are HOT_STANDBY, so they land here. They are JOIN_PENDING rather
            // than ONLINE, so they count as unhealthy.
            List<EnhancedPgClusterStatus> standbys = clusterStatuses.stream()
                    .filter(s -> s.getFlockRole() == PgFlockClusterRole.HOT_STANDBY)
                    .collect(Collectors.toList());

            long numHealthyStandby = standbys.stream()
                    .filter(s -> s.getFlockStatus() == PgFlockClusterStatus.ONLINE)
                    .count();

            PgFlockInfo info = new PgFlockInfo();
            // For example, two reporting ONLINE standbys plus one phantom give total 3 and healthy
            // 2, which is DEGRADED_SAFE.
            info.setStatus(getFlockStatus(standbys.size(), numHealthyStandby));
            // The list is published as an unmodifiable copy, so later changes to the working list
            // do not reach the returned info.
            info.setClusters(List.copyOf(clusterStatuses));
            return info;
        }
        catch (IOException e) {
            // An IOException from the DAO is wrapped in the flock config exception, and that is
            // what callers see.
            throw new PgFlockConfigException("DB Error", e);
        }
    }

    /**
     * Fills in only id, name, role, status and message; every other status field keeps the default
     * of a new PgClusterStatus.
     */
    private static PgClusterStatus getPhantomStatus(PgClusterConfig config)
    {
        PgClusterStatus status = new PgClusterStatus();
        status.setId(config.getId());
        status.setName(config.getName());
        status.setFlockRole(PgFlockClusterRole.HOT_STANDBY);
        status.setFlockStatus(PgFlockClusterStatus.JOIN_PENDING);
        status.setMessage("This node has been joined to the cluster but has not reported a status yet");
        return status;
    }

    public static PgCluster getLocalCluster()
    {
        // The OS check picks the implementation. Both get a freshly built local config and the
        // shared metric registry.
        if (OSUtils.isWindows()) {
            return new WindowsPgCluster(getLocalConfig(), metricsRegistry);
        }

        return new LinuxPgCluster(getLocalConfig(), metricsRegistry);
    }
    
    /**
     * Every call rebuilds the config from properties. Integer.parseInt throws
     * NumberFormatException if the port or timeout property is missing or not numeric.
     */
    public static PgClusterConfig getLocalConfig()
    {
        PgClusterConfig cfg = new PgClusterConfig();
        cfg.setHomeDir(getAbsPath(Configuration.getProperty("pg_sql_bin_dir")));
        cfg.setDataDir(getAbsPath(Configuration.getProperty("pg_sql_data_dir")));
        cfg.setLoggingEnabled(Boolean.parseBoolean(Configuration.getProperty("pg_sql_log_enabled")));
        cfg.setIp(Configuration.getProperty("internal_ip"));
        cfg.setPort(Integer.parseInt(Configuration.getProperty("pg_sql_port")));
        cfg.setStartupTimeout(Integer.parseInt(Configuration.getProperty("pg_flock_start_timeout_seconds")));
        cfg.setId(Configuration.getProperty("pg_flock_local_id"));

        // when no local cluster name is configured, derive one from the IP
        if (StringUtils.isBlank(Configuration.getProperty("pg_flock_local_name")))
            Configuration.setProperty("pg_flock_local_name", getClusterNameFromIp(cfg.getIp()));
        // A derived name is written back into Configuration, so later calls read that stored name
        // instead of deriving it again.
        cfg.setName(Configuration.getProperty("pg_flock_local_name"));
        return cfg;
    }
    
    public static String getClusterNameFromIp(String ip)
    {
        return "database-"+ip;
    }
    
    public static String getClusterIdFromUuid(UUID uuid)
    {
        // Strips the hyphens from the 36-character UUID text, leaving 32 hex characters.
        return uuid.toString().replaceAll("-","");
    }
    
    /**
     * Builds the initial flock config entirely from properties. Nothing is persisted here; the
     * caller decides what to do with the result.
     */
    public static PgFlockConfig newFlock()
    {
        PgCredentials sa = new PgCredentials();
        sa.setUsername(Configuration.getProperty("pg_admin_user"));
        sa.setPassword(Configuration.getProperty("pg_admin_password"));
        
        PgCredentials rep = new PgCredentials();
        rep.setUsername(Configuration.getProperty("pg_rep_user"));
        rep.setPassword(Configuration.getProperty("pg_rep_pass"));
        
        PgFlockConfig cfg = new PgFlockConfig();
        cfg.setSuperUser(sa);
        cfg.setReplicationUser(rep);
        cfg.setSslEnabled(Boolean.parseBoolean(Configuration.getProperty("pg_flock_ssl")));
        // Certificate verification starts switched off whatever the SSL setting is; only
        // sslEnabled follows the pg_flock_ssl property.
        cfg.setSslVerifyCert(false);

        cfg.setAccountsToLockDuringFailover(getDefaultAccountsToLockDuringFailover());

        // The connection limit is 600 when the enterprise property parses as true, and 300
        // otherwise, including when it is missing.
        int maxConnections = Boolean.parseBoolean(Configuration.getProperty("enterprise")) ? 600 : 300;
        cfg.setMaxConnections(maxConnections);
        cfg.setUserAcl(new HashSet<>(getAclsFor(Configuration.getProperty("internal_ip"))));
        return cfg;
    }

    /**
     * Collecting into a set drops duplicates, so if two of these properties name the same account,
     * the result holds fewer than four entries.
     */
    public static Set<String> getDefaultAccountsToLockDuringFailover() {
        return Arrays.asList(
                Configuration.getProperty("basic_ac_db_username"),
                Configuration.getProperty("cams_database_username"),
                Configuration.getProperty("configdb_database_username"),
                Configuration.getProperty("app_db_username")
            ).stream().collect(Collectors.toSet());
    }

    /**
     * Returns nine rules, all limited to the same address block from getCidrIp. The admin user
     * reaches all five databases; each service account reaches only its own.
     */
    public static List<PgUserACL> getAclsFor(String ip)
    {
        return Arrays.asList(
            // the admin user gets access to all databases
            new PgUserACL(Configuration.getProperty("pg_admin_user"), "flock",   getCidrIp(ip)),
            new PgUserACL(Configuration.getProperty("pg_admin_user"), "evauth",  getCidrIp(ip)),
            new PgUserACL(Configuration.getProperty("pg_admin_user"), "evdata",  getCidrIp(ip)),
            new PgUserACL(Configuration.getProperty("pg_admin_user"), "configdb",getCidrIp(ip)),
            new PgUserACL(Configuration.getProperty("pg_admin_user"), "camsdb",  getCidrIp(ip)),

            // Basic account management database user need to be enabled only for evauth database
            new PgUserACL(Configuration.getProperty("basic_ac_db_username"), "evauth", getCidrIp(ip)),

            // Application user is enabled for the evdata database only
            new PgUserACL(Configuration.getProperty("app_db_username"), "evdata", getCidrIp(ip)),

            // configdb and CAMS database users, each for its own database only
            new PgUserACL(Configuration.getProperty("configdb_database_username"), "configdb",   getCidrIp(ip)),
            new PgUserACL(Configuration.getProperty("cams_database_username"),   "camsdb",    getCidrIp(ip))
        );
    }

    /**
     * A new DAO is returned on every call and the caller must close it, as getFlockInfo does with
     * try-with-resources.
     */
    public static PgManagementDao getFlockManagementDao()
    {
        return new SimplePgManagementDao(
                Configuration.getProperty("pg_flock_management_url"),
                Configuration.getProperty("pg_admin_user"),
                Configuration.getProperty("pg_admin_password")
        );
    }

    /**
     * Cached DAOs are never removed from the map, so an equal request returns the same instance
     * for the life of the process.
     */
    public static PgManagementDao getDirectManagementDaoFor(PgDirectManageDaoRequest requestDto)
    {
        return daoCache.computeIfAbsent(requestDto, request -> {
            // The direct connection uses the flock's superuser credentials and targets the flock
            // database on the requested member, read-only when the request says so.
            PgCredentials cred = request.getFlock().getSuperUser();
            return new SimplePgManagementDao(
                    PgUrlUtil.getDirectConnectUrl(request.getFlock(), request.getTarget(), request.isReadOnly(), "flock"),
                    cred.getUsername(),
                    cred.getPassword()
            );
        });
    }

    /**
     * The snapshot directory and retained-snapshot count are read only on the first call; later
     * property changes do not affect the cached manager.
     */
    public static PgClusterBackupManager getDiskBackupManager()
    {
        if (fileSystemBackupManager == null) {
            fileSystemBackupManager = new FileSystemBackupManager(
                    new File(Configuration.getProperty("db_snapshots_dir")),
                    Integer.parseInt(Configuration.getProperty("db_snapshots_count"))
            );
        }
        return fileSystemBackupManager;
    }

    public static PgMessagingService getMessagingService()
    {
        // Each call wraps its own new management DAO, so separate messaging services never share a
        // connection.
        return new SimplePgMessagingService(getFlockManagementDao());
    }

    @SneakyThrows
    public static PgSSLKeyPair selfSign(PublicKey pk, PrivateKey prk)
 throws CertIOException, OperatorCreationException, CertificateException {
        // Validity starts one minute in the past and runs fifty years ahead, converted through the
        // system default time zone.
        LocalDateTime start = LocalDateTime.now();
        LocalDateTime from = start.minus(1L, ChronoUnit.MINUTES );
        LocalDateTime to = start.plus(50L, ChronoUnit.YEARS);

        // A 256-bit random serial makes repeated signings unlikely to reuse a serial number.
        BigInteger sn = new BigInteger(256, new SecureRandom());
        String ip = Configuration.getProperty("internal_ip");
        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        nameBuilder.addRDN(BCStyle.CN, ip);

        // Subject and issuer are the same CN built from the internal IP, which is what makes the
        // certificate self-signed.
        X509v3CertificateBuilder v3CertGen = new JcaX509v3CertificateBuilder(nameBuilder.build(),
                sn,
                Date.from(from.atZone(ZoneId.systemDefault()).toInstant()),
                Date.from(to.atZone(ZoneId.systemDefault()).toInstant()),
                nameBuilder.build(), pk);
        // The subject alternative names cover both loopback and the internal IP, so the
        // certificate matches connections to either address.
        GeneralNames subjectAltName = new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                new GeneralName(GeneralName.iPAddress, ip)
        });
        v3CertGen.addExtension(Extension.subjectAlternativeName, false, subjectAltName);

        // The SHA256WithRSAEncryption signer requires an RSA private key; another key type makes
        // build fail.
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(prk);
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        X509Certificate crt = converter.getCertificate(v3CertGen.build(contentSigner));

        PgSSLKeyPair keyPair = new PgSSLKeyPair();
        keyPair.setPrivateKey(toPEMFormat(prk));
        keyPair.setPublicKey(toPEMFormat(pk));
        keyPair.setCertificate(toPEMFormat(crt));
        // A self-signed certificate is its own CA, so the same PEM text fills both fields.
        keyPair.setCaCertifcate(keyPair.getCertificate());
        return keyPair;
    }

    @SneakyThrows
    private static String toPEMFormat(Object obj)
 throws IOException {
        // Accepts whatever JcaMiscPEMGenerator can encode; here that is the private key, the
        // public key and the X509 certificate.
        StringWriter sw = new StringWriter();
        // the PEM writer buffers its output, so read it only after closing
        try (PemWriter pw = new PemWriter(sw))
        {
            pw.writeObject(new JcaMiscPEMGenerator(obj));
        }
        return sw.toString();
    }

    private static String getCidrIp(String ip)
    {
        return String.format("%s/%d", ip, "0.0.0.0".equals(ip) ? 0 : 32);
    }

    private static String getAbsPath(String path)
    {
        // Relative paths resolve against the JVM working directory. A missing property gives null
        // here, and the File constructor rejects it with NullPointerException.
        return new File(path).getAbsolutePath();
    }

    /**
     * Also HEALTHY when there are no standbys at all, since 0 equals 0. Otherwise, 0 healthy of 2
     * is DEGRADED_CRITICAL and 1 of 3 is DEGRADED_SAFE.
     */
    private static PgFlockStatus getFlockStatus(long totalStandby, long healthyStandby)
    {
        if (totalStandby == healthyStandby)
            return PgFlockStatus.HEALTHY;

        if (healthyStandby == 0)
            return PgFlockStatus.DEGRADED_CRITICAL;

        return PgFlockStatus.DEGRADED_SAFE;
    }
}
