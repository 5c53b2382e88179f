package com.fennoza.server.receiver;

import java.util.EventObject;

/**
 * This class is specialised as a timer event. It is added to the Receiver event
 * queue periodically and, when processed by
 * {@link Receiver#processInactiveVideoCheck}, triggers a check of the video
 * streams for inactivity.
 */
public class InactiveVideoCheckEvent extends EventObject
{
   /**
     * @see EventObject#EventObject
     */
   public InactiveVideoCheckEvent(Object source)
   {
      super(source);
   }
   
   @Override
   public String toString()
   {	
	  // Fixed text, so log lines for these events do not depend on the source object passed to the
	  // constructor.
	  return "InactiveVideoCheckEvent"; 
   }
}
