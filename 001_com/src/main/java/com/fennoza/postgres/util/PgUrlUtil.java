/*
 * Builds pgjdbc connection URLs from the flock configuration. A direct URL names one cluster's ip
 * and port. A flock URL lists every standby, then the leader, and the driver picks a host to match
 * targetServerType. Both share one template, with SSL options chosen by getTemplate.
 */
package com.fennoza.postgres.util;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.flock.PgFlockConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PgUrlUtil {
    
    /**
     * The three placeholders are the host list, the database and targetServerType. pgjdbc reads
     * these timeout values in seconds.
     */
    private static final String BASE_TEMPLATE = "jdbc:postgresql://%s/%s?targetServerType=%s&reWriteBatchedInserts=true"
            + "&loggerLevel=OFF&connectTimeout=5&socketTimeout=30&loginTimeout=30";
    private static final String SECURE_ADDON = "&ssl=true";
    private static final String NON_VALIDATING_ADDON = "&sslfactory=com.fennoza.postgres.factory.PgFlockSSLFactory";

    public static String getDirectConnectUrl(PgFlockConfig flock, PgClusterConfig target, boolean readOnly, String db) {
        String clusterDetails = String.format("%s:%s", target.getIp(), target.getPort());
        // A read-only request asks for preferSlave, which lets the driver use the primary if no
        // standby answers. Otherwise it requires master.
        return String.format(getTemplate(flock), clusterDetails, db, readOnly ? "preferSlave" : "master");
    }
    
    public static String getFlockJdbcUrl(PgFlockConfig flock, String db, String targetType, String localName) {
        String hostPairsTemplate = "%s:%s";
        List<String> hostPairs = new ArrayList<>();
        // Optimize for local first if we can ...
        flock.getStandbys().stream().sorted((e1, e2) -> e1.getId().equals(localName) ? -1 : 1).forEach(s -> {
            hostPairs.add(String.format(hostPairsTemplate, s.getIp(), s.getPort()));
        });
        // The leader is always added last, after all standbys. This matters because the driver
        // tries hosts in list order.
        hostPairs.add(String.format(hostPairsTemplate, flock.getLeader().getIp(), flock.getLeader().getPort()));
        return String.format(getTemplate(flock), StringUtils.join(hostPairs, ","), db, targetType);
    }

    private static String getTemplate(PgFlockConfig flock) {
        StringBuilder template = new StringBuilder(BASE_TEMPLATE);
        if (flock.isSslEnabled()){
            // pgjdbc reads a bare ssl=true as verify-full; without certificate checks the host name goes unchecked too
            template.append(flock.isSslVerifyCert() ? SECURE_ADDON : SECURE_ADDON + "&sslmode=require");
        }
        // This is checked apart from isSslEnabled, so the custom SSL factory is added whenever
        // certificate checks are off, even without ssl=true.
        if (!flock.isSslVerifyCert()){
            template.append(NON_VALIDATING_ADDON);
        }
        return template.toString();
    }

}
