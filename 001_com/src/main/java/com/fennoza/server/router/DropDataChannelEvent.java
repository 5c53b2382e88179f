package com.fennoza.server.router;

import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;

import java.util.EventObject;

/**
 * An Event that represents the request to drop a connection.. It will be handled by 
 * the Router thread.
 *
 */
public class DropDataChannelEvent
  extends EventObject
{
  /**
   * Stream the drop applies to; it is also the event source.
   */
  protected StreamID m_id;
  
  /**
   * Owner of the channel to drop. If it equals the stream owner the publisher side is dropped,
   * otherwise the client side.
   */
  protected ControlID m_client;
  
  /**
   * Create a new instance of this event
   */  
  public DropDataChannelEvent( StreamID id, ControlID client ) {
    super( id );
    m_id = id;
    m_client = client;
  }
}

// vim:syntax=java:ts=2
