/*
 * Holds a list of rule features that Jackson writes under features. The package-private
 * no-argument constructor leaves the list null until setFeatures is called.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RuleFeatures {

    private List<RuleFeature> m_features;

    RuleFeatures(){
    }

    public RuleFeatures(List<RuleFeature> features){
        m_features = features;
    }

    @JsonProperty("features")
    public List<RuleFeature> getFeatures() {
        return m_features;
    }

    public void setFeatures(List<RuleFeature> features) {
        m_features = features;
    }
}
