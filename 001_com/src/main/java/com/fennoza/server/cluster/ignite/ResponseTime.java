/*
 * Immutable result of one HTTPS ping to a node: the elapsed milliseconds plus the node's id and
 * name.
 */
package com.fennoza.server.cluster.ignite;

class ResponseTime {
    final long responseTime;
    final String nodeId;
    final String nodeName;

    public ResponseTime(long responseTime, String nodeId, String nodeName) {
        this.responseTime = responseTime;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
    }
}
