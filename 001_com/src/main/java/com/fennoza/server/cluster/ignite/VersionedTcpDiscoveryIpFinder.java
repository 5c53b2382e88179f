/*
 * Ignite TCP discovery IP finder backed by a versioned data source. It registers this node's own
 * address together with its version numbers and returns the peer addresses the source deems
 * compatible. A hint file in the working directory, when present, overrides the lookup once with a
 * single address, letting a restarted node rejoin a chosen peer.
 */
package com.fennoza.server.cluster.ignite;

import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.apache.ignite.spi.IgniteSpiException;
import org.apache.ignite.spi.discovery.tcp.ipfinder.TcpDiscoveryIpFinderAdapter;

/**
 * Discovery finder that takes in to account whether or not the server's version
 * is compatible with the versions of the registered servers.
 */
public class VersionedTcpDiscoveryIpFinder extends TcpDiscoveryIpFinderAdapter {
    private final int currentVersion;
    private final int minimumVersion;
    private final VersionedTcpDiscoveryDataSource dao;
    /**
     * Always a single-element set, and the same collection is sent on every registration and
     * lookup.
     */
    private final Collection<String> requiredFeatures = Collections.singleton("");

    public VersionedTcpDiscoveryIpFinder(final VersionedTcpDiscoveryDataSource dao, final String minimumVersion, final String currentVersion) {
        this.dao = dao;
        this.minimumVersion = VersionCompare.versionToNumber(minimumVersion);
        this.currentVersion = VersionCompare.versionToNumber(currentVersion);
        this.setShared(true);
    }

    @Override
    public Collection<InetSocketAddress> getRegisteredAddresses() {
        // The hint wins over the data source, which is queried only when no usable hint exists.
        return getSegmentationResolutionHint().orElseGet(
                () -> dao.getAddresses(currentVersion, minimumVersion, requiredFeatures));
    }

    // A hint file left behind by segmentation resolution names the single address to join; it is consumed once.
    private Optional<Collection<InetSocketAddress>> getSegmentationResolutionHint() {
        try {
            final Path path = Paths.get("segmentation_resolution_hint");
            if (Files.exists(path)) {
                // The whole file content becomes the host name, decoded with the platform default
                // charset.
                final String segmentationResolutionHint = new String(Files.readAllBytes(path));
                // Deleting before returning makes the hint one-shot; if deletion throws, the
                // IOException path returns empty and the file stays for the next call.
                Files.delete(path);
                // The returned address always uses port 47500, whatever the data source holds.
                return Optional.of(Collections.singletonList(new InetSocketAddress(segmentationResolutionHint, 47500)));
            }
        } catch (final IOException | IllegalArgumentException e) {
            Slf4jLoggerManager.getSystemLogger().debug("Exception while trying to get segmentation resolution hint", e);
        }
        return Optional.empty();
    }

    @Override
    public void initializeLocalAddresses(final Collection<InetSocketAddress> addrs) {
        // Only register the addresses that match the configured internal IP.
        if (!discoveryClientMode()) {
            for (final InetSocketAddress addr : addrs) {
                try {
                    // The configured internal_ip is resolved on every iteration, and a resolution
                    // failure aborts registration with IgniteSpiException; given a loopback
                    // address and the configured address, only the latter is stored.
                    final InetAddress inetAddr = InetAddress.getByName(Configuration.getProperty("internal_ip"));
                    if (addr.getAddress().equals(inetAddr)) {
                        dao.addAddress(addr, currentVersion, minimumVersion, requiredFeatures);
                    }
                } catch (UnknownHostException e) {
                    throw new IgniteSpiException(e);
                }
            }
        }
    }

    @Override
    public void registerAddresses(final Collection<InetSocketAddress> addrs) {
        // Registration reuses the same internal-IP filter as initialization.
        initializeLocalAddresses(addrs);
    }

    @Override
    public void unregisterAddresses(final Collection<InetSocketAddress> addrs) {
        // Only the host part is passed, so the port of each address plays no part in removal.
        addrs.stream().map(InetSocketAddress::getAddress).forEach(adr -> dao.removeAddress(adr));
    }
}
