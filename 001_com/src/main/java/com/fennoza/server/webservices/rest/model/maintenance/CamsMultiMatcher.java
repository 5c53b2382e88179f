/*
 * Holds a matcher type name and its child matchers, each child a raw key-to-value map, so any
 * matcher shape fits without a class of its own.
 */
package com.fennoza.server.webservices.rest.model.maintenance;

import java.util.List;
import java.util.Map;

/**
 * A CAMS matcher made of other matchers, such as OrMatcher or AndMatcher.
 */
public class CamsMultiMatcher
{
    private String type;
    private List<Map<String, Object>> matchers;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public List<Map<String, Object>> getMatchers()
    {
        return matchers;
    }

    public void setMatchers(List<Map<String, Object>> matchers)
    {
        this.matchers = matchers;
    }
}
