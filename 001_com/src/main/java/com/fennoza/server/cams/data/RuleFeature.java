/*
 * Holds one feature name, set only by the constructor, which Jackson writes under the key feature.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RuleFeature {

    private String m_feature;

    public RuleFeature(String feature){
        m_feature = feature;
    }

    @JsonProperty("feature")
    public String getFeature() {
        return m_feature;
    }

}
