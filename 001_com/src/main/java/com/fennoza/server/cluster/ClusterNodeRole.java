/*
 * Roles a cluster node can take: network server or database.
 */
package com.fennoza.server.cluster;

public enum ClusterNodeRole {
    NETWORK_SERVER,
    DATABASE
}
