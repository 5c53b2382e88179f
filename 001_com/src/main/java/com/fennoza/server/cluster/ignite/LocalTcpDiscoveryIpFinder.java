package com.fennoza.server.cluster.ignite;

import com.fennoza.server.configuration.VersionInfo;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A local discovery IP finder, which registers and finds no addresses, so the
 * node forms a cluster on its own.
 */
public class LocalTcpDiscoveryIpFinder extends VersionedTcpDiscoveryIpFinder {

    /**
     * Constructor, uses no data source and the current version.
     */
    public LocalTcpDiscoveryIpFinder() {
        // The null data source goes unused by the overrides below. The minimum version matches the
        // one in IgniteClusterConfiguration's node attributes.
        super(null, "8.0.0", VersionInfo.getVersion());
    }

    /**
     * A new empty list is returned each call, so with no addresses to contact, discovery forms a
     * single-node cluster.
     */
    @Override
    public Collection<InetSocketAddress> getRegisteredAddresses() {
        // This is always empty. We have no other cluster members
        return new ArrayList<>();
    }

    @Override
    public void registerAddresses(Collection<InetSocketAddress> addrs) {
        // Nothing to register
    }

    @Override
    public void unregisterAddresses(Collection<InetSocketAddress> addrs) {
        // Nothing to unregister
    }

    @Override
    public void initializeLocalAddresses(Collection<InetSocketAddress> addrs) {
        // Nothing to initialize
    }
}
