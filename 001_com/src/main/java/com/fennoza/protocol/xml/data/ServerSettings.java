/*
 * Holds named server settings as strings in insertion order; get returns null when a name is
 * absent.
 */
package com.fennoza.protocol.xml.data;

import java.util.LinkedHashMap;

public class ServerSettings {

    public LinkedHashMap<String, String> m_settings = new LinkedHashMap<>();

    public String get(String name) {
        return m_settings.get(name);
    }

}
