/*
 * Reads an encoder's connection methods from its settings and turns method ids into display names.
 * The private parser is the only place the list is split. As a result, the fallback in
 * getConnectionMethod and buildConnectionMethodsString see the same trimmed order with no blank
 * entries.
 */
package com.fennoza.server.webservices.rest.util;

import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection method helpers. An encoder lists its connection methods in the comma-separated
 * "connection_methods" setting (ETH0, WLAN0, MODEM1, ...), in order of preference.
 */
public final class EncoderUtil
{
    private static final String CONNECTION_METHODS = "connection_methods";
    private static final String CONNECTION_METHOD = "connection_method";

    private EncoderUtil()
    {
    }

    /**
     * The method in use: the "connection_method" setting when the encoder reports one, otherwise
     * the first (preferred) entry of "connection_methods". Null when neither is known.
     */
    public static String getConnectionMethod(EncoderSettings settings)
    {
        if (settings == null)
        {
            return null;
        }
        // A reported current method wins over the list, even when it does not appear in the list.
        String current = settings.optString(CONNECTION_METHOD, null);
        if (StringUtils.isNotBlank(current))
        {
            return current.trim();
        }
        List<String> methods = getConnectionMethods(settings);
        // With "connection_methods" set to "WLAN0,ETH0" and no current method, the result is
        // WLAN0.
        return methods.isEmpty() ? null : methods.get(0);
    }

    /**
     * Display name of a connection method, e.g. "Ethernet 0" for ETH0; unknown kinds keep their id.
     */
    public static String getConnectionMethodName(EncoderCapabilities capabilities, EncoderSettings settings, String method)
    {
        if (StringUtils.isBlank(method))
        {
            return null;
        }
        // Matching is case-insensitive on the trimmed id, but an unrecognised id is returned in
        // its original case.
        String id = method.trim().toUpperCase();
        String name;
        if (id.startsWith("ETH"))
        {
            name = "Ethernet";
        }
        else if (id.startsWith("WLAN") || id.startsWith("WIFI"))
        {
            name = "WiFi";
        }
        else if (id.startsWith("MODEM"))
        {
            name = "Modem";
        }
        else if (id.startsWith("SAT"))
        {
            name = "Satellite";
        }
        else
        {
            return method.trim();
        }
        // The number is whatever follows the leading letters. ETH0 gives "Ethernet 0", MODEM12
        // gives "Modem 12", and a bare SAT gives "Satellite".
        String number = id.replaceAll("^[A-Z]+", "");
        return number.isEmpty() ? name : name + " " + number;
    }

    /**
     * Display names of all the encoder's connection methods, in its order of preference.
     */
    public static List<String> buildConnectionMethodsString(EncoderCapabilities capabilities, EncoderSettings settings)
    {
        List<String> names = new ArrayList<>();
        for (String method : getConnectionMethods(settings))
        {
            // One name is added per parsed method, so the list's length and order match the
            // setting.
            names.add(getConnectionMethodName(capabilities, settings, method));
        }
        return names;
    }

    private static List<String> getConnectionMethods(EncoderSettings settings)
    {
        List<String> methods = new ArrayList<>();
        // A missing key and null settings both give an empty list, never null.
        if (settings == null || !settings.has(CONNECTION_METHODS))
        {
            return methods;
        }
        // "ETH0, ,WLAN0" yields [ETH0, WLAN0]: blank pieces are dropped and the rest are trimmed.
        for (String method : settings.getString(CONNECTION_METHODS).split(","))
        {
            if (StringUtils.isNotBlank(method))
            {
                methods.add(method.trim());
            }
        }
        return methods;
    }
}
