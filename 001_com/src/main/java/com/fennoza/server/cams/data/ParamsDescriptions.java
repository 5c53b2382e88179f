/*
 * An ordered list of parameter descriptions that Jackson writes under params. It is built empty or
 * from varargs and then extended with chained addDescription calls.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ParamsDescriptions {

    /**
     * The list is created once by the no-argument constructor, and the getter returns it directly,
     * so callers can modify it.
     */
    private final List<ParamDescription> m_param_descriptions;

    public ParamsDescriptions(){
        m_param_descriptions = new ArrayList<ParamDescription>();
    }

    /**
     * Calling this() first makes the list exist before the loop appends the arguments in order;
     * duplicates are kept.
     */
    public ParamsDescriptions(ParamDescription... param_descriptions) {
         this();
         for (ParamDescription pd: param_descriptions)
             m_param_descriptions.add(pd);
    }

    @JsonProperty("params")
    public List<ParamDescription> getDescriptions() {
        return m_param_descriptions;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public ParamsDescriptions addDescription(ParamDescription param_description){
        m_param_descriptions.add(param_description);
        return this;
    }
}
