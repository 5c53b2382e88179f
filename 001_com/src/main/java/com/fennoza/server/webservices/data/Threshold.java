/*
 * Mutable JSON bean whose no-argument constructor and setter allow deserialisation. The value is
 * an Integer, so it can be null when the field is absent.
 */
package com.fennoza.server.webservices.data;

/**
 * Cluster balancing threshold.
 */
public class Threshold
{
    private Integer threshold;

    public Threshold()
    {
    }

    public Threshold(Integer threshold)
    {
        this.threshold = threshold;
    }

    public Integer getThreshold()
    {
        return threshold;
    }

    public void setThreshold(Integer threshold)
    {
        this.threshold = threshold;
    }
}
