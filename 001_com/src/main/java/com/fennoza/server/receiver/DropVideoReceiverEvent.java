package com.fennoza.server.receiver;

import com.fennoza.server.protocol.id.StreamID;

import java.util.EventObject;

/**
 * Contains the source (StreamID) to delete from the m_video_receivers table
 */
public class DropVideoReceiverEvent extends EventObject
{
   /**
     * @see EventObject#EventObject
     */
   public DropVideoReceiverEvent(StreamID id)
   {
      // processDropVideoReceiver casts the source back to StreamID, so the source must be a stream
      // ID.
      super(id);
   }
}
