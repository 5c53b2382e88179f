/*
 * Builds and recognises "NotMatcher" maps, which wrap one inner matcher map under the "matcher"
 * key so that the inner condition is negated inside a multi-matcher's list.
 */
package com.fennoza.server.webservices.rest.model.maintenance.helpers;

import java.util.HashMap;
import java.util.Map;

public class CamsNotMatcherFactory
{
    public final static String TYPE_NOT_MATCHER = "NotMatcher";
    public final static String MATCHER_KEY = "matcher";

    public static Map<String, Object> build()
    {
        Map<String, Object> matcher = new HashMap<String, Object>();
        matcher.put("type", TYPE_NOT_MATCHER);
        // The key is stored with a null value so that valid() already accepts the bare map, since
        // it checks only that the key is present.
        matcher.put(MATCHER_KEY, null);
        return matcher;
    }

    public static Map<String, Object> build(Map<String, Object> innerMatcher)
    {
        Map<String, Object> notMatcher = build();
        notMatcher.put(MATCHER_KEY, innerMatcher);
        return notMatcher;
    }

    /**
     * Checks only that the type equals "NotMatcher" and that the "matcher" key exists; a null
     * inner matcher still counts as valid, so callers must check it themselves.
     */
    public static boolean valid(Map<String, Object> matcher){
        if(matcher.containsKey("type") && TYPE_NOT_MATCHER.equals(matcher.get("type")) 
                && matcher.containsKey(MATCHER_KEY))
        {
            return true;
        } 
        else
        {
            return false;
        }
    }
}
