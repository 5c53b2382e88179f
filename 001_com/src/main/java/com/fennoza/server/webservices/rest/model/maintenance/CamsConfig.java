/*
 * Pairs a list of multi-matchers with one action, forming a rule's match-and-act configuration.
 */
package com.fennoza.server.webservices.rest.model.maintenance;

import java.util.ArrayList;
import java.util.List;

public class CamsConfig
{
    private List<CamsMultiMatcher> matchers ;
    private CamsAction action ;

    public CamsConfig()
    {
        // The list starts empty and mutable, so getMatchers returns non-null and can be added to
        // until setMatchers replaces it.
        this.matchers = new ArrayList<>();
    }
    
    public List<CamsMultiMatcher> getMatchers()
    {
        return matchers;
    }

    public void setMatchers(List<CamsMultiMatcher> matchers)
    {
        this.matchers = matchers;
    }

    public CamsAction getAction()
    {
        return action;
    }

    public void setAction(CamsAction action)
    {
        this.action = action;
    }
}
