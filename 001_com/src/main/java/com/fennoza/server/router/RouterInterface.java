package com.fennoza.server.router;

import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.session.DataChannel;
import com.fennoza.server.session.FeedbackMessageEvent;
import com.fennoza.server.session.Session;
import com.fennoza.utils.events.CheckAliveEvent;

/**
 * Router Interface. This interface is firstly to allow for the testing of the
 * Router.  Rather than having to create a fully functioning router you just use
 * needed methods from this interface.. also you can make a Mock for
 * RouterInterface if need be!!
 */
public interface RouterInterface 
{
  /**
   * Only queues the session. Router casts it to DataChannel, so any other Session type fails on
   * the caller's thread.
   */
  public void newDataChannel( Session s );
  
  /**
   * When cid equals the stream owner, the publisher is dropped; otherwise only a client channel
   * owned by cid is dropped.
   */
  public void dropConnection( StreamID sid, ControlID cid );
  
  public void sendFeedback( FeedbackMessageEvent fme );
  
  /**
   * Queues an error only when the stream is registered and the connection owns one of its
   * channels.
   */
  public void notifyStreamError( ConnectionID conn_id );
  
  public void isAlive( CheckAliveEvent cae );
  
  public String stateToString(); 
  
  /**
   * Looks only at channels on this server and returns null when none match.
   */
  public ConnectionData getConnectionData( ConnectionID conn_id );
  
  /**
   * Reads the shared router cache rather than the local channel map.
   */
  public ConnectionData getClusterConnectionData( ConnectionID conn_id );
  
  /**
   * The client channel is matched before the publisher; null when neither is owned by cid.
   */
  public DataChannel getDataChannel( StreamID stream, ControlID cid );
}

// vim:syntax=java:ts=2
