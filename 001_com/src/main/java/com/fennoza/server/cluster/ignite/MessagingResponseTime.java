/*
 * Holds a messaging ping, the future that will yield its reply, and the target node's name, so the
 * reply can be awaited and recorded later.
 */
package com.fennoza.server.cluster.ignite;

import com.fennoza.server.cluster.MessagePing;

import java.util.concurrent.Future;

class MessagingResponseTime {
    final MessagePing ping;
    final Future<MessagePing> response;
    final String nodeName;

    public MessagingResponseTime(MessagePing ping, Future<MessagePing> response, String nodeName) {
        this.ping = ping;
        this.response = response;
        this.nodeName = nodeName;
    }
}
