/*
 * Helpers for the host's own addresses: one lists the IPv4 addresses of interfaces that are up and
 * not loopback, the other checks a string against the IPv4 loopback literal.
 */
package com.fennoza.server;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtils {
    public static String LOCALHOST = "127.0.0.1";
    public static List<String> ips() {
        List<String> addresses = new ArrayList<String>();
        try {
            java.util.Enumeration<NetworkInterface> interfaces =
                NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface current = interfaces.nextElement();
                // Loopback and down interfaces are skipped, so a host with only a loopback
                // interface gets an empty list.
                if (!current.isLoopback() && current.isUp()) {
                    Enumeration<InetAddress> addrs = current.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress current_addr = addrs.nextElement();
                        // IPv6 addresses are dropped, and getHostAddress gives dotted-decimal text
                        // such as 192.168.0.10.
                        if (current_addr instanceof Inet4Address) {
                            addresses.add(current_addr.getHostAddress());
                        }
                    }
                }
            }
        }
        catch (SocketException e1) {
            // The SocketException is wrapped in ConfigurationException, which the method throws
            // without a throws clause, so it is unchecked.
            throw new ConfigurationException("Failed to enumerate network interfaces", e1);
        }
        return addresses;
    }
    /**
     * Only an exact match counts: null, "localhost" or any other 127.x.x.x address all return
     * false.
     */
    public static boolean isLocalHost(String ip) {
        return LOCALHOST.equals(ip);
    }
}
