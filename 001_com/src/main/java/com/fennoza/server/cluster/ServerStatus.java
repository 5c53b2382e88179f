package com.fennoza.server.cluster;

/**
 * Contains cluster SlaveServers health status.
 */
public enum ServerStatus {
    /**
     * Server is ready to process requests.
     */
    ONLINE,
    /**
     * Server is out of cluster network.
     */
    OFFLINE,
    /**
     * Server does not process cluster requests because of unsatisfied license
     * requirements.
     */
    UNLICENSED
}
