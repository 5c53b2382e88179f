/*
 * Storage contract for the cluster's discovery registry. Servers register their socket address
 * together with their numeric version, oldest compatible version and required features, and
 * lookups pass the caller's own values so the store can return only addresses compatible with it.
 * Removal is by host address alone, without a port.
 */
package com.fennoza.server.cluster.ignite;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;

/**
 * Used by VersionedTcpDiscoveryIpFinder, which passes numbers from VersionCompare.versionToNumber
 * and a single-element features collection.
 */
public interface VersionedTcpDiscoveryDataSource {

    /**
     * Gets a snapshot of the current compatible server addresses.
     *
     * @param currentVersion
     *     Numeric value representing the service's version.
     * @param minimumVersion
     *     Numeric value representing the oldest compatible version.
     * @param requiredFeatures
     *     Features that must be supported by an alive server to join the cluster.
     *
     * @return
     *     Server addresses.
     */
    Collection<InetSocketAddress> getAddresses(int currentVersion, int minimumVersion, Collection<String> requiredFeatures);

    /**
     * Adds the server to the list of registered servers.
     *
     * @param address
     *     Address to add to the list.
     * @param currentVersion
     *     Numeric value representing the service's version.
     * @param minimumVersion
     *     Numeric value representing the oldest compatible version.
     * @param requiredFeatures
     *     Features that must be supported by an alive server to join the cluster.
     */
    void addAddress(InetSocketAddress address, int currentVersion, int minimumVersion, Collection<String> requiredFeatures);

    /**
     * Removes the address from the list of available servers.
     *
     * @param address
     *     Address to remove.
     */
    void removeAddress(InetAddress address);
}
