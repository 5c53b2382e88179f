package com.fennoza.server.receiver;

import com.fennoza.server.session.VideoReceiver;

import java.util.EventObject;

/**
 * Contains the source (VideoReceiver) for inserting into the m_video_receivers
 * table
 */
public class NewVideoReceiverEvent extends EventObject
{
   /**
     * @see EventObject#EventObject
     */
   public NewVideoReceiverEvent(VideoReceiver source)
   {
      // processNewVideoReceiver casts the source back to VideoReceiver and takes the stream from
      // its ConnectionID.
      super(source);
   }
}
