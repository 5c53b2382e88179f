/*
 * Builds and recognises maps that match one system-event property, holding a type marker plus a
 * key and a value; these maps sit in a multi-matcher's list, either directly or wrapped by a
 * NotMatcher.
 */
package com.fennoza.server.webservices.rest.model.maintenance.helpers;

import java.util.HashMap;
import java.util.Map;

public class SystemEventPropertyMatcherFactory
{
    public final static String SYSTEM_EVENT_MATCHER_TYPE = "SystemEventPropertyMatcher";

    public static Map<String, Object> build()
    {
        Map<String, Object> matcher = new HashMap<String, Object>();
        matcher.put("type", SYSTEM_EVENT_MATCHER_TYPE);
        // Key and value are present but null, which already satisfies valid().
        matcher.put("key", null);
        matcher.put("value", null);
        return matcher;
    }

    /**
     * For example, build("type", "channel.start") returns {type: SystemEventPropertyMatcher, key:
     * type, value: channel.start}.
     */
    public static Map<String, Object> build(String key, Object value)
    {
        Map<String, Object> systemEventPropertyMatcher = build();
        systemEventPropertyMatcher.put("key", key);
        systemEventPropertyMatcher.put("value", value);
        return systemEventPropertyMatcher;
    }

    /**
     * Requires the type marker and the presence of both the key and value entries; null contents
     * still pass, so callers compare the key and cast the value themselves.
     */
    public static boolean valid(Map<String, Object> matcher)
    {
        if (matcher.containsKey("type") && SYSTEM_EVENT_MATCHER_TYPE.equals(matcher.get("type"))
                && matcher.containsKey("key") && matcher.containsKey("value"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
