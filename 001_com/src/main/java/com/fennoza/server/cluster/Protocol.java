package com.fennoza.server.cluster;

import java.io.Serializable;

/**
 * The Types Enum - TCP, UDP, or HTTPS
 */
public enum Protocol implements Serializable {

    /**
     * The tcp.
     */
    TCP,

    /**
     * The udp.
     */
    UDP,

    /**
     * The https.
     */
    HTTPS;

    /**
     * Gets the protocol from string.
     *
     * @param protocol the protocol
     * @return the protocol, or null if unknown
     */
    public static Protocol fromString(String protocol) {
        if (protocol == null)
            return null;
        // Matching ignores case, so "TCP", "Tcp" and "tcp" all map to TCP. Any other text yields
        // null rather than an exception.
        switch (protocol.toLowerCase()) {
        case "tcp":
            return Protocol.TCP;
        case "udp":
            return Protocol.UDP;
        case "https":
            return Protocol.HTTPS;
        default:
            return null;
        }
    }

    /**
     * Gets the string value.
     *
     * @return the string value
     */
    @Override
    public final String toString() {
        // Produces the same lowercase names that fromString accepts, so fromString(p.toString())
        // returns p for every constant.
        String result = "";
        switch (this) {
        case TCP:
            result = "tcp";
            break;
        case UDP:
            result = "udp";
            break;
        case HTTPS:
            result = "https";
            break;
        }
        return result;
    }
}
