/*
 * Callback through which a listener is told of a bandwidth change.
 */
package com.fennoza.protocol;

public interface BandwidthAdjustListener
{
   public abstract void adjustBandwidth(int bandwidth_change);
}
