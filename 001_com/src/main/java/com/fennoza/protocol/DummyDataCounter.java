/*
 * DataCounter whose callbacks ignore the sizes passed to them.
 */
package com.fennoza.protocol;

public class DummyDataCounter implements DataCounter
{
   @Override
   public void dataSent(long size)
   {
   }
   
   @Override
   public void dataReceived(long size)
   {
   }
}
