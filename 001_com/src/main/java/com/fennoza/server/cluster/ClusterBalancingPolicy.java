/*
 * Strategy that computes an int balancing result, given whether the controller is new.
 */
package com.fennoza.server.cluster;

public interface ClusterBalancingPolicy {

    public int balance(boolean isControllerNew);

}
