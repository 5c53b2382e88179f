/*
 * Holds one hardware entry as a Serializable bean mapped to JSON by Jackson through its annotated
 * getters: a model, an optional product and an optional minimum version.
 */
package com.fennoza.utils.firmware;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class SupportedHardware implements Serializable
{
    private String model;
    private String minimum_version;

    // Optional field
    private String product;

    /**
     * Sets only model and product, so minimum_version stays null until setMinimumVersion is
     * called.
     */
    public SupportedHardware(String model, String product)
    {
        this.model = model;
        this.product = product;
    }

    public SupportedHardware() {
    }

    @JsonProperty("model")
    public String getModel(){
        return model;
    }
    public void setModel(String model){
        this.model = model;
    }

    /**
     * When reading JSON, either "minimum_version" or "minimumVersion" fills this value; when
     * writing, a null or empty value is left out.
     */
    @JsonProperty("minimum_version")
    @JsonAlias({"minimumVersion"})
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getMinimumVersion()
    {
        return minimum_version;
    }
    public void setMinimumVersion(String s) { this.minimum_version = s; }



    /**
     * Product is not part of this text, so two entries that differ only in product print the same.
     */
    @Override
    public String toString()
    {
        return new ToStringBuilder(this)
            .append("model", model)
            .append("minimum_version", minimum_version)
            .toString();
    }

    @JsonProperty("product")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }
}
