/*
 * Holds a name and three optional integer limits that Jackson reads and writes with snake_case
 * keys. Equality and hashing compare all four fields together, so two instances with the same
 * values count as one key in sets and maps.
 */
package com.fennoza.protocol.security.access_control.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * NON_EMPTY leaves out null fields and an empty name when serializing, so an unset limit is
 * omitted from the output instead of being written as null.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class BandwidthConfig {

    private String name;
    /**
     * The JSON keys min_bw, max_bw and channel_cap differ from the Java field names; Jackson binds
     * them through these annotations, so changing a key changes the wire format.
     */
    @JsonProperty("min_bw")
    private Integer minBw;
    @JsonProperty("max_bw")
    private Integer maxBw;
    @JsonProperty("channel_cap")
    private Integer channelCap;

    /**
     * Jackson needs this no-argument constructor to create an instance before it fills in the
     * fields.
     */
    public BandwidthConfig() {}

    public BandwidthConfig(String name, Integer minBw, Integer maxBw, Integer channelCap) {
        this.name = name;
        this.minBw = minBw;
        this.maxBw = maxBw;
        this.channelCap = channelCap;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getMinBw() {
        return minBw;
    }

    public void setMinBw(Integer minBw) {
        this.minBw = minBw;
    }

    public Integer getMaxBw() {
        return maxBw;
    }

    public void setMaxBw(Integer maxBw) {
        this.maxBw = maxBw;
    }

    public Integer getChannelCap() {
        return channelCap;
    }

    public void setChannelCap(Integer channelCap) {
        this.channelCap = channelCap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BandwidthConfig that = (BandwidthConfig) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(minBw, that.minBw) &&
                Objects.equals(maxBw, that.maxBw) &&
                Objects.equals(channelCap, that.channelCap);
    }

    /**
     * Hashes exactly the fields that equals compares, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, minBw, maxBw, channelCap);
    }
}
