/*
 * Classifies literal IP strings with Guava's InetAddresses, which parses the text itself and never
 * does a DNS lookup.
 */
package com.fennoza.utils.inet;

import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.net.Inet6Address;

/**
 * Tells whether a string is a literal IPv4 or IPv6 address. Host names never match.
 */
public class InetAddressUtils
{
    public static boolean isIPv4Address(String address)
    {
        // isInetAddress is checked first because forString throws on anything that is not a
        // literal; null returns false before either call.
        return address != null && InetAddresses.isInetAddress(address)
            && InetAddresses.forString(address) instanceof Inet4Address;
    }

    public static boolean isIPv6Address(String address)
    {
        return address != null && InetAddresses.isInetAddress(address)
            && InetAddresses.forString(address) instanceof Inet6Address;
    }
}
