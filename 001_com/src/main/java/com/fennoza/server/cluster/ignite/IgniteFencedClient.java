/*
 * Runs this node as an Ignite client while it is fenced, polling an entry keyed by the node's uuid
 * in "fenced_cache" until that entry turns false. The client starts in the constructor through
 * connect(). The single igniteClient field is shared by every method: connect() sets it, close()
 * clears it, and null means reconnect before the next use. shouldFence, shouldUnfence and
 * isClusterUp give one-off checks against the same client.
 */
package com.fennoza.server.cluster.ignite;

import com.fennoza.server.Bootstrap;
import com.fennoza.server.cluster.IgniteClusterServer;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.data.model.dao.EncryptionKeysDAO;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;

public class IgniteFencedClient {

    private final EncryptionKeysDAO encryptionKeyDB;
    private final VersionedTcpDiscoveryIpFinder ipFinder;
    private final ServerInfo serverInfo;
    /**
     * Null whenever no client is running; runTillUnfenced and isClusterUp test this to decide
     * whether to reconnect.
     */
    private Ignite igniteClient;

    public IgniteFencedClient(EncryptionKeysDAO encryptionKeyDB,
            VersionedTcpDiscoveryIpFinder ipFinder, ServerInfo serverInfo) {
        this.encryptionKeyDB = encryptionKeyDB;
        this.ipFinder = ipFinder;
        this.serverInfo = serverInfo;
        // The client node starts right away, so an exception from Ignition.start escapes the
        // constructor.
        connect();
    }

    private void connect() {
        // Closes the previous client first so a reconnect does not leave it running.
        if (igniteClient != null) {
            close();
        }
        TcpCommunicationSpi spi = IgniteClusterServer.newTcpCommunicationSpi();
        igniteClient
                = Ignition.start(IgniteClusterConfiguration.clientConfig(serverInfo, ipFinder, spi, encryptionKeyDB));
    }

    public void runTillUnfenced() {
        while (true) {
            try {
            // The sleep comes before each check, so even the first poll waits one second.
            Thread.sleep(1000);
                if (igniteClient == null) {
                    connect();
                }
                // connect to fenced cache
                IgniteCache<UUID, Boolean> fenced_cache = igniteClient.<UUID, Boolean>cache("fenced_cache").withAsync();
                // check for fenced
                fenced_cache.get(serverInfo.uuid);
                // Waits at most 10 seconds for the async get; a timeout throws and ends in the
                // shutdown below.
                Boolean fenced = (Boolean) fenced_cache.future().get(10, TimeUnit.SECONDS);
                // A missing entry is created as true; a true value keeps the loop waiting, and
                // only an explicit false releases it.
                if (fenced == null) {
                    // no fenced boolean exists so set it
                    fenced_cache.put(serverInfo.uuid, true);
            } else if (!fenced) {
                    // remove cache item
                    fenced_cache.remove(serverInfo.uuid);
                    // Waits for the removal to finish before the client is closed and the method
                    // returns.
                    fenced_cache.future().get(10, TimeUnit.SECONDS);
                    // close connection to ignite
                    close();
                    return;
                }
            } catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception thrown by ignite fencing client.", e);
                close();
                // Any failure, including a timeout or a failed reconnect, closes the client and
                // shuts down with code -1.
                Bootstrap.shutdown(-1);
            }
        }
    }

    public void close() {
        try {
            if (this.igniteClient != null)
                this.igniteClient.close();
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger()
                              .warn("Closing ignite client while returning "
                                              + "from fenced mode caused an "
                                              + "exception", e);
        }
        // Cleared even when close threw, so the next connect() starts fresh instead of closing the
        // same client again.
        igniteClient = null;
    }

    public Ignite getIgnite() {
        return igniteClient;
    }

    public boolean shouldFence() {
        // check for fenced
        return checkFenceCache(true);
    }

    public boolean shouldUnfence() {
        return checkFenceCache(false);
    }

    /**
     * Returns true only when the stored value exists and equals expectedFencedState. A missing
     * entry, a mismatch, a timeout or a null client (its NullPointerException is caught) all give
     * false.
     */
    private boolean checkFenceCache(boolean expectedFencedState) {
        Boolean fenced = false;
        try {
            // check for fenced
            IgniteCache<UUID, Boolean> fenced_cache = igniteClient.<UUID, Boolean>cache("fenced_cache").withAsync();
            fenced_cache.get(serverInfo.uuid);
            fenced = (Boolean) fenced_cache.future().get(10, TimeUnit.SECONDS);
            // Example: a stored true gives false from shouldUnfence; a missing entry gives false
            // from both callers.
            if (fenced == null || fenced != expectedFencedState) {
                return false;
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown by ignite fencing client while checking fenced cache.", e);
            return false;
        }
        return true;
    }

    public boolean isClusterUp() {
        try {
            if (this.igniteClient == null) {
                connect();
            }
            // Up means at least one server node is in this client's topology; a failed connect
            // lands in the catch and also counts as down.
            if (this.igniteClient.cluster().forServers().nodes().size() > 0) {
                return true;
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception throw while checking if cluster is running. Assuming it is down.", e);
            return false;
        }
        return false;
    }
}
