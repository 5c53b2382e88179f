/*
 * Callback for tallying the sizes of data sent and received.
 */
package com.fennoza.protocol;

public interface DataCounter
{
   public void dataSent(long size);
   public void dataReceived(long size);
}
