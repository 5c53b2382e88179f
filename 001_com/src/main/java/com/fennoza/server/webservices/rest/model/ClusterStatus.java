/*
 * Overall cluster health: healthy, unavailable or degraded.
 */
package com.fennoza.server.webservices.rest.model;

public enum ClusterStatus {
    HEALTHY,
    UNAVAILABLE,
    DEGRADED

}
