/*
 * Unchecked wrapper for a cause, thrown when Ignite SSL setup fails.
 */
package com.fennoza.server.cluster.ignite;

public class ClusterException extends RuntimeException {

    public ClusterException(Throwable throwable) {
        super(throwable);
    }
}
