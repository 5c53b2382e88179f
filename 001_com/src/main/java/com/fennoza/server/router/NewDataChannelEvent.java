package com.fennoza.server.router;

import com.fennoza.server.session.DataChannel;

import java.util.EventObject;

/**
 * A NewDataChannelEvent is created when a new data channel needs to be
 * passed along to the Router.
 *
 */
public class NewDataChannelEvent
  extends EventObject
{
  /**
   * Create an instance of this event.
   * @param s The new datachannel
   */
  public NewDataChannelEvent( DataChannel s ) {
    // The channel is the event source; processNewDataChannel reads it back with getSource and
    // casts it to DataChannel.
    super( s );
  }
}
