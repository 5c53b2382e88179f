package com.fennoza.server.router;

import com.fennoza.protocol.DataCounter;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.domain.AccessLogInfo.AccessLogAction;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.StreamErrorListener;
import com.fennoza.server.controller.events.KeepAliveCheckEvent;
import com.fennoza.server.logging.LogHelper;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.mux_handler.MuxDataChannel;
import com.fennoza.server.protocol.evp.RUDPTimeoutCheckEvent;
import com.fennoza.server.protocol.evp.tcp.EVTCPDataChannel;
import com.fennoza.server.protocol.evp.udp.EVRUDPDataChannel;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.receiver.StreamErrorEvent;
import com.fennoza.server.session.DataChannel;
import com.fennoza.server.session.FeedbackMessageEvent;
import com.fennoza.server.session.PendingReadsEvent;
import com.fennoza.server.session.ReadException;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SessionController;
import com.fennoza.utils.events.EventTimerTask;
import com.fennoza.utils.events.TimerTaskManagerFactory;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.RegisterChannelException;
import com.fennoza.utils.selector.SelectorThread;
import com.fennoza.utils.tuple.Tuple2;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.cache.Cache;

/**
 * The router is the central point for EV data. It manages the routing of EV
 * data packets based on the stream mapping of
 * each connection. If a packet is received on a stream then it will be sent
 * to the peer channel of that stream.
 *
 * Once initialise has been called we will keep a handle to the cache object and
 * use it to update the stream to socket info in the router cache any time a new
 * connection is added or dropped. 
 */
public class Router
  extends SelectorThread
  implements RouterInterface,
             SessionController
{
  private StreamErrorListener m_error_listener = null;
  
  //
  // This Map keeps track of all the streams registered on this server.
  // Each stream maps to a ChannelPair holding its publisher and client channels.
  private Map<StreamID,ChannelPair> m_channel_pairs = null;
  
  //
  // TODO: maybe this should be abstracted to a List of which containing various
  // cache operations. With the way it is now data has to be manually converted
  // to the domain objects it needs. A List of cache operations could return those
  // structures as streams and other operations that make sense to the cache might
  // be added in future.
  private Cache<String, Tuple2<Tuple2<ControlID, ConnectionData>, Tuple2<ControlID, ConnectionData>>> m_router_cache;
  
  private EventTimerTask m_keep_alive_check = null;
  private int m_udp_keep_alive_interval;
  private int m_tcp_keep_alive_interval;
  
  private ControlLookup m_lookup;

  // Count of data read & written
  final AtomicLong m_data_read = new AtomicLong(0);
  final AtomicLong m_data_written = new AtomicLong(0);

  /**
   * This counter is handed to every channel in processNewDataChannel. Its totals feed the samplers
   * set in setMetrics.
   */
  private final DataCounter m_data_counter = new DataCounter() {
    @Override
    public void dataSent(long amount) {
      m_data_written.getAndAdd(amount);
    }

    @Override
    public void dataReceived(long amount) {
      m_data_read.getAndAdd(amount);
    }
  };

  /**
   * Instantiate the router
   */
  public Router(ControlLookup lookup)
  {
    super( "Router" ); // set the thread name
    m_lookup = lookup;
  }
  
  /**
   * Initialise the Router thread - this is when the Map is set up and
   * the events are added to the event queue.
   * @param router_cache the cache instance to update with the stream to connection info
   * @return boolean reflecting init result
   */
  public boolean initialise( Cache<String, Tuple2<Tuple2<ControlID, ConnectionData>, Tuple2<ControlID, ConnectionData>>> router_cache )
  {
    // The map is created here, so no event that touches it may be handled before initialise.
    m_channel_pairs = new HashMap<StreamID,ChannelPair>();
    
    this.m_router_cache = router_cache;
    
    try {
      // If the selector fails, initialise returns false before the intervals and the keep-alive
      // timer are set.
      initSelector();
      start();
    }
    catch( IOException ioe ) {
      return false;
    }
    String ka_interval = Configuration.getProperty( "keep_alive_check_interval" );
    
    // Defaults are 120000 for TCP and 10000 for UDP, in the unit getTimeSinceLastRead returns. A
    // non-numeric property throws NumberFormatException out of initialise.
    m_tcp_keep_alive_interval = ka_interval != null ? Integer.parseInt( ka_interval ) : 120000;
    
    String udp_ka_interval = Configuration.getProperty( "udp_keep_alive_check_interval" );
    
    m_udp_keep_alive_interval = udp_ka_interval != null ? Integer.parseInt( udp_ka_interval ) : 10000;
    
    // Queues a KeepAliveCheckEvent on this thread on a timer, so the checks run on the Router
    // thread.
    m_keep_alive_check = TimerTaskManagerFactory.instance().scheduleEvent( this,
                                                                           new KeepAliveCheckEvent( this ),
                                                                           1000L,
                                                                           1000L );
    
    return true;
  }
  
  // Update our copy of a stream in the cache
  private void updateCache(StreamID streamId, ChannelPair channelPair) {
    ControlID clientControlId = null;
    ControlID publisherControlId = null;
    
    ConnectionData clientConnectionData = null;
    ConnectionData publisherConnectionData = null;
    
    if(channelPair.m_client != null) {
      clientControlId = channelPair.m_client.getOwner();
      clientConnectionData = channelPair.m_client.getConnectionData();
    }
    
    if(channelPair.m_publisher != null) {
      publisherControlId = channelPair.m_publisher.getOwner();
      publisherConnectionData = channelPair.m_publisher.getConnectionData();
    }
    
    // Key is the stream's string form. Left holds the client (owner, data) and right holds the
    // publisher; a missing side is stored as (null, null). getClusterConnectionData reads the
    // tuple in the same order.
    m_router_cache.put(streamId.toString(), new Tuple2( new Tuple2(clientControlId,clientConnectionData) , new Tuple2(publisherControlId,publisherConnectionData) ) );
  }
  
  // Remove a stream from the cache
  private void removeFromCache(StreamID id) {
    m_router_cache.remove(id.toString());
  }
  
  @Override
  public void releaseResources()
  {
    // The timer is cancelled before the selector resources go, so no further keep-alive events are
    // queued.
    if( m_keep_alive_check != null ) {
      m_keep_alive_check.cancel();
      m_keep_alive_check = null;
    }
    
    super.releaseResources();
  }

  /**
   * Tells the router to register samplers with the Metrics object so the stats
   * can be tracked and reported through the metrics system
   * @param metrics The metrics instance
   */
  public void setMetrics( Metrics metrics )
  {
    // getAndSet(0) resets the count, so each sample covers only bytes since the previous one; 8
    // turns bytes into bits, e.g. 1500 bytes gives 12000.
    metrics.getMetric( Metrics.OTHER_CHANNELS_RECEIVE_BW ).setSampler( () -> 8 * m_data_read.getAndSet( 0 ) );
    metrics.getMetric( Metrics.OTHER_CHANNELS_SEND_BW).setSampler( () -> 8 * m_data_written.getAndSet( 0 ) );
  }

  /**
   * If a new Session is seen on the network the Router must be notified.
   * Using this method adds an event to the event queue so the channel is
   * processed on the Router thread.
   * @param s The new Session
   */
  @Override
  public void newDataChannel( Session s )
  {
    m_sys_log.debug( "Registering new DataChannel with Router" );
    // The cast runs on the caller's thread, so a non-DataChannel session fails here instead of
    // being queued.
    addEvent( new NewDataChannelEvent( (DataChannel)s ) );
  }
  
  /**
   * Process the staging of a new DataChannel. The channel is put into the ChannelPair
   * of its stream, either as publisher or as client, and registered with the selector.
   */
  public void processNewDataChannel( NewDataChannelEvent nsce )
  {
    DataChannel chan = (DataChannel)nsce.getSource();
    
    try {
      
      //
      // Channels must be added to the Stream lookup map
      synchronized( m_channel_pairs ) {
        StreamID stream = chan.getStream();
        ChannelPair pair;
        if( (pair = m_channel_pairs.get( stream )) == null ) {
  
          // A new pair enters the map only at the put below, after registerChannels has succeeded.
          pair = new ChannelPair( this );
        }
  
        // A channel owned by the stream's owner is the publisher; any other owner is the client.
        if( chan.getOwner().equals( stream.getOwner() ) ) {
          //
          // If the pair already has a publisher 
          if( pair.m_publisher != null && pair.m_publisher.getState() != Session.ERROR_STATE ) {
            Slf4jLoggerManager.getSystemLogger().warn( "Got data stream from an encoder that already has one open: "  + stream);
            chan.closeSession();
  
            return;
          }
          
          // A publisher in state 3 is closed and replaced by the new channel.
          if( pair.m_publisher != null && pair.m_publisher.getState() == Session.ERROR_STATE ) {
            pair.m_publisher.closeSession();
          }
  
          Slf4jLoggerManager.getSystemLogger().info( "Encoder data channel added for stream: " + chan.getStream().getName() );
          pair.m_publisher = chan;
          
          //
          // Log the access
          ControlID control = chan.getOwner();
          String principal = m_lookup.getLocalControlSession( control ).map( Session::getPrincipalName ).orElse( "Unknown" );
          LogHelper.LogEntryToAccessLog( principal,
                                         control.getRemoteAddress().toString(),
                                         control.getMetaDataClientString(),
                                         AccessLogAction.START_STREAM,
                                         stream.getName(),
                                         stream.getOwner().getRemoteAddress().toString() );

          // A new publisher resets the existing client's sequencer, but only for TCP clients.
          if( pair.m_client != null && pair.m_client instanceof EVTCPDataChannel ) {
            ((EVTCPDataChannel)pair.m_client).resetSequencer();
          }
          
        }
        else {
          // Same rule as for publishers: a client not in state 3 keeps the slot.
          if( pair.m_client != null && pair.m_client.getState() != Session.ERROR_STATE ) {
            Slf4jLoggerManager.getSystemLogger().warn( "Got a client data channel for a stream that is already in use: " + stream);
            chan.closeSession();
  
            return; // one already open
          }
          
          if( pair.m_client != null && pair.m_client.getState() == Session.ERROR_STATE ) {
            pair.m_client.closeSession();
          }
        
          Slf4jLoggerManager.getSystemLogger().info( "Client data channel added for stream: " + chan.getStream().getName() );
          pair.m_client = chan;
          
          if( pair.m_publisher != null ) {
            //
            // Reset the publisher's sequencer for the new client
            if( pair.m_publisher instanceof EVTCPDataChannel ) {
              ((EVTCPDataChannel)pair.m_publisher).resetSequencer();
            }
            else if( pair.m_publisher instanceof MuxDataChannel ) {
              ((MuxDataChannel)pair.m_publisher).resetSequencer();
            }
          }
          
          //
          // Log the access
          ControlID control = chan.getOwner();
          String principal = m_lookup.getLocalControlSession( control ).map( Session::getPrincipalName ).orElse( "Unknown" );
          LogHelper.LogEntryToAccessLog( principal,
                                         control.getRemoteAddress().toString(),
                                         control.getName(),
                                         AccessLogAction.START_STREAM,
                                         stream.getName(),
                                         stream.getOwner().getRemoteAddress().toString() );
        }
        
        // Perform post add operations regardless of source
        
        //
        // Stage the channels in the selector
        chan.registerChannels( this );
        chan.setTimerTaskListener( this );
        chan.setSessionController( this );
        chan.setDataCounter( m_data_counter );
  
        // For an existing pair this puts back the same object; for a new pair it is the first
        // insertion.
        m_channel_pairs.put( stream, pair );
        
        // Written inside the lock, so the cache entry follows the same order of changes as the
        // map.
        updateCache( stream, pair );
      }
    }
    catch( RegisterChannelException rce ) {
      // The channel is neither closed nor taken out of its pair here.
      Slf4jLoggerManager.getSystemLogger().warn( "Failed to add data channel to selector for stream: " + chan.getStream().getName() );
    }
  }
  
  /**
   * Drop a DataChannel from the router. As a result an event is added to the
   * router to centralize shut down routines.
   * @param id the stream of the connection to drop
   * @param cid the owner of the connection to drop
   */
  public void dropConnection( StreamID id, ControlID cid )
  {
    addEvent( new DropDataChannelEvent( id, cid ) );
  }
  
  /**
   * Process a drop request: the matching channel is removed from its ChannelPair,
   * taken out of the selector and closed.
   */
  public void processDropDataChannel( DropDataChannelEvent drop_chan )
  {
    synchronized( m_channel_pairs ) {
      StreamID id = drop_chan.m_id;
      ControlID drop_chan_client = drop_chan.m_client;
      
      ChannelPair pair;
      if( (pair = m_channel_pairs.get( id )) != null ) {
        
        // The stream owner always drops the publisher. The client side also checks that cid owns
        // the current client, so a drop for an earlier client cannot remove a newer one.
        if( drop_chan_client.equals( id.getOwner() ) ) {
          DataChannel chan;
          if( (chan = pair.m_publisher) == null ) {
            // Returning here skips the cache update, because nothing changed.
            return;
          }
  
          // Log the access
          ControlID control = chan.getOwner();
          String principal = m_lookup.getLocalControlSession( control ).map( Session::getPrincipalName ).orElse( "Unknown" );
          LogHelper.LogEntryToAccessLog( principal,
                                         control.getRemoteAddress().toString(),
                                         control.getMetaDataClientString(),
                                         AccessLogAction.STOP_STREAM,
                                         id.getName(),
                                         id.getOwner().getRemoteAddress().toString() );
  
          // The channel leaves the selector before it is closed, so no more read or write events
          // are dispatched for it.
          chan.removeChannels( this );
          pair.m_publisher = null;
          chan.closeSession();
        }
        else {
          DataChannel chan;
          
          if( (chan = pair.m_client) == null ||
             (!chan.getOwner().equals( drop_chan.m_client )) ) {
            return;
          }
          
          //
          // Log the access
          ControlID control = chan.getOwner();
          String principal = m_lookup.getLocalControlSession( control ).map( Session::getPrincipalName ).orElse( "Unknown" );
          LogHelper.LogEntryToAccessLog( principal,
                                         control.getRemoteAddress().toString(),
                                         control.getName(),
                                         AccessLogAction.STOP_STREAM,
                                         id.getName(),
                                         id.getOwner().getRemoteAddress().toString() );

          chan.removeChannels( this );
          pair.m_client = null;
          chan.closeSession();
        }
        
        // Update cache
        updateCache( id, pair );
        
        //
        // If both channels in a pair have been removed then remove the StreamID->ChannelPair
        // mapping too. so it doesn't grow out of all proportion!
        if( pair.m_client == null && pair.m_publisher == null ) {
          // The entry is removed only when both sides are empty. The cache entry was just
          // rewritten above and is then removed as well.
          m_channel_pairs.remove( id );
          
          // Remove from cache as well
          removeFromCache( id );
        }
      }
    }
  }
  
  public void setStreamErrorListener( StreamErrorListener listener )
  {
    m_error_listener = listener;
  }
  
  /**
   * False when the stream is unknown, or when the connection owns neither of its channels.
   */
  private boolean doesStreamExist( StreamID stream, ControlID connection )
  {
    synchronized( m_channel_pairs ) {
      ChannelPair pair;
      
      //
      // Stream must be registered with server, and the connection must own one of its channels
      if( (pair = m_channel_pairs.get( stream )) == null ||
          !((pair.m_client != null && pair.m_client.getOwner().equals( connection )) ||
            (pair.m_publisher != null && pair.m_publisher.getOwner().equals( connection ))) ) {
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * For a feedback Message. atomically add a Feedback Event to the Router queue
   * @param fme The message to send.
   */
  @Override
  public void sendFeedback( FeedbackMessageEvent fme )
  {
    addEvent( fme );
  }

  /**
   * This method is only ever called from the Router thread itself - Atomicity
   * from multiple threads is not required.
   */
  public void processFeedbackMessage( FeedbackMessageEvent fme )
  {
    // Assumes the target is a ConnectionID; any other type throws ClassCastException.
    ConnectionID id = (ConnectionID)fme.getTarget();
    m_sys_log.warn( "Got an unexpected Feedback Message in the router: " + id + ", " + fme.getMessage() );
    
    // we can neither route this nor send it
  }
  
  /***************************************************************************
   * SelectorThread
   **************************************************************************/

  /**
   * Reads from the data channel attached to the key and routes any packets
   * read to its peer.
   * @param key The key of the channel that needs to be serviced.
   */
  @Override
  protected void readFromChannel( SelectionKey key )
  {
    // The attachment is the DataChannel that registered itself through registerChannels.
    DataChannel chan = (DataChannel)key.attachment();

    try {
      Slf4jLoggerManager.getSystemLogger().debug( "Got a read event for data stream: {}, {}",
                                                  chan.getStream(),
                                                  chan.getOwner() );
      
      // Any exception from the read or from routing is handled as an error on this channel, not on
      // its peer.
      chan.doRead( key.channel() );
      
      routePackets( chan );
    }
    catch( Exception e ) {
      //
      // Perform error notification here - if an error occurs it is to do with the stream.
      Slf4jLoggerManager.getSystemLogger().warn( "Got an Exception while reading from data channel, dropping it: " + chan.getStream().getName(),
                                                 e );
      
      reportStreamError( chan );
    }
  }
  
  private void routePackets( DataChannel chan )
  {
    Packet pac;
    // The peer is looked up once per batch. Packets are drained even with no connected peer, so
    // they are discarded rather than queued.
    DataChannel peer = getPeer( chan );

    while( (pac = chan.getPacket()) != null ) {
      //
      // Packets are only sent on to the peer while it is in the connected state (2)
      if( peer != null && peer.getState() == Session.OK_STATE ) {
        Slf4jLoggerManager.getSystemLogger().debug( "Sending data packet to: " + peer.getStream() + ", " + peer.getOwner() );
        peer.sendPacket( pac );
      }
      else {
        if( peer == null ) {
          StreamID peerStream = chan.getStream();
          ControlID peerSess = chan.getOwner();
  
          //
          // If a packet was received there should be a StreamID...
          m_sys_log.debug( "Router read packet from channel: " +
                            (peerStream==null?"NULL":peerStream.getName()) +
                            "-" +
                            (peerSess==null?"NULL":peerSess.getName()) +
                            " BUT this channels peer is null" );
        }
        else {
          StreamID peerStream = chan.getStream();
          ControlID peerSess = chan.getOwner();
  
          //
          // If a packet was received there should be a StreamID...
          m_sys_log.debug( "Router read packet from channel: " +
                            (peerStream==null?"NULL":peerStream.getName()) +
                            "-" +
                            (peerSess==null?"NULL":peerSess.getName()) +
                            " BUT this channels peer is in the " +
                            Session.stateToString( peer.getState() ) + " state" );
        }
      }
    }
  }

  /**
   * Finally we service the writeable channels to get the data from the queue and onto
   * the SocketChannel.
   */
  @Override
  protected void writeToChannel( SelectionKey key )
  {
    DataChannel chan = (DataChannel)key.attachment();

    try {
      chan.doWrite( key.channel() );
    }
    catch( Exception e ) {
      //
      // Perform error notification here - if an error occurs it is to do with the stream.
      Slf4jLoggerManager.getSystemLogger().warn( "Got an Exception while writing to data channel, dropping it: " + chan.getStream().getName(),
                                                 e );

      reportStreamError( chan );
    }
  }
  
  private void reportStreamError( DataChannel chan )
  {
    // Taken out of the selector before entering state 3, so no further I/O is dispatched. State 3
    // lets a replacement channel into the pair and stops processStreamError from reporting twice.
    chan.removeChannels( this ); // remove it from the selector
    chan.setState( Session.ERROR_STATE );
    
    // The listener is optional. Channels without a stream or owner are still marked state 3 but
    // not reported.
    if( m_error_listener != null && chan.getStream() != null && chan.getOwner() != null ) {
      m_error_listener.reportStreamError( chan.getStream(), chan.getOwner() );
    }
  }
  
  /**
   * Report an error on a connection. An error event is queued if the stream
   * exists on this server.
   * @param id The connection that is experiencing problems
   */
  @Override
  public void notifyStreamError( ConnectionID id )
  {
    //
    // Only perform notification of streams that actually exist on this server
    if( !doesStreamExist( id.getStream(), id.getClient() ) ) {
      return;
    }
  
    addEvent( new StreamErrorEvent( id ) );
  }
  
  public void processStreamError( StreamErrorEvent event )
  {
    DataChannel chan = null;
    ChannelPair pair;
    
    StreamID id = event.getStream();
    ControlID client = event.getClient();
    
    if( (pair = m_channel_pairs.get( id )) == null ) {
      Slf4jLoggerManager.getSystemLogger().info( "No open channels for stream, returning: " + id.getName() );
      return;
    }
  
    //
    // Get the channel from the ChannelPair - the publisher if the client owns this stream,
    // otherwise the client channel.
    if( (chan = id.getOwner().equals( client ) ? pair.m_publisher : pair.m_client) == null ) {
      Slf4jLoggerManager.getSystemLogger().info( "No open channels for stream with this owner, returning: " + id + ", " + client );
      return;
    }
  
    // A channel already in state 3 has been reported, so it is not reported again.
    if( chan.getState() != Session.ERROR_STATE ) {
      reportStreamError( chan );
    }
  }
  
  /**
   * Intercept the RUDPTimeoutCheckEvent and route it to the channel for timeout checks
   * @param event - the timeout check event
   */
  public void processRUDPTimeoutCheck( RUDPTimeoutCheckEvent event )
  {
    // Incomplete events are ignored without logging.
    if( event == null || event.getChannel() == null || event.getParent() == null ) {
      return;
    }
  
    //
    // Only events whose parent is a DataChannel are handled here
    if( !(event.getParent() instanceof DataChannel) ) {
      return;
    }
  
    DataChannel parent;
  
    //
    // If the parent is not connected then we should just silently return because we are are
    // in the process of being closed and this event is simply arriving late
    if( (parent = (DataChannel)event.getParent()).getState() != Session.OK_STATE ) {
      // Also ignored when the parent is in state 3 after an error.
      return;
    }
  
    try {
      event.getChannel().checkForTimedOutPackets( event.getSeq() );
    }
    catch( IOException ioe ) {
      //
      // On exceptions we should remove the channel bindings and
      // close the session
      StreamID stream;
      String stream_name = ((stream = parent.getStream()) != null && stream.getName() != null) ? stream.getName() : "(unknown)";
  
      Slf4jLoggerManager.getSystemLogger().warn( "Got a IOException on data channel, dropping it: " + stream_name + ", " + ioe.getMessage() );
  
      // The error is reported on the parent DataChannel, not on the channel that timed out.
      reportStreamError( parent );
    }
  }
  
  private DataChannel getPeer( DataChannel chan )
  {
    //
    // The channel must have an ID, an owner and a stream with an owner
    if( chan == null || chan.getID() == null || chan.getOwner() == null ) {
      return null;
    }
  
    StreamID stream;
    if( (stream = chan.getStream()) == null || stream.getOwner() == null ) {
      return null;
    }
  
    // Read without the lock. This runs on the Router thread, which is the only thread here that
    // changes the map.
    ChannelPair pair = m_channel_pairs.get( stream );
    if( pair == null ) {
      return null;
    }
  
    //
    // Determine if the channel is the publisher in the pair, if so return the client channel as the peer, otherwise
    // return the publisher
    if( stream.getOwner().equals( chan.getOwner() ) ) {
      // May be null when the other side has not connected or has been dropped.
      return pair.m_client;
    }
  
    return pair.m_publisher;
  }

  /***************************************************************************
   * Monitor methods
   **************************************************************************/

  @Override
  public String stateToString()
  {
    StringBuilder result = new StringBuilder();

    result.append( "  Router\n" );
    result.append( "    Events in queue = " ).append( m_event_queue.size() ).append( "\n" );
    result.append( "    Total Streams = " ).append( m_channel_pairs.size() ).append( "\n" );
    result.append( "\n" );

    return result.toString();
  }
  
  /**
   * Return the ConnectionData for this connection
   * @param conn_id the ConnectionID to ge the ConnectionData of
   * @return the ConnectionData or null if either conn_id is not on this server or if there was an error
   * @throws IllegalArgumentException
   */
  @Override
  public ConnectionData getConnectionData( ConnectionID conn_id )
  {
    if( conn_id == null ) {
      throw new IllegalArgumentException( "args were null" );
    }
    
    
    System.out.println( "getConnectionData stream id : " + conn_id.getStream().getIDNumber() + " m_channels.size = " + m_channel_pairs.size() );
    
    if( m_channel_pairs.containsKey( conn_id.getStream() ) ) {
      System.out.println( "pairs contains key was true" );
      ChannelPair pair;
      
      //
      // Client is checked first, then the publisher
      if( (pair = m_channel_pairs.get( conn_id.getStream() )).m_client != null &&
          pair.m_client.getOwner() != null &&
          pair.m_client.getOwner().equals( conn_id.getClient() ) ) {
        return pair.m_client.getConnectionData();
      }
      else if( pair.m_publisher != null &&
               pair.m_publisher.getOwner() != null &&
               pair.m_publisher.getOwner().equals( conn_id.getClient() ) ) {
        return pair.m_publisher.getConnectionData();
      }
    }
    
    return null;
  }
  
  @Override
  public DataChannel getDataChannel( StreamID stream, ControlID cid )
  {
    if( m_channel_pairs.containsKey( stream ) ) {
      System.out.println( "pairs contains key was true" );
      ChannelPair pair;
      
      //
      // Client is checked first, then the publisher
      if( (pair = m_channel_pairs.get( stream )).m_client != null &&
          pair.m_client.getOwner() != null &&
          pair.m_client.getOwner().equals( cid ) ) {
        return pair.m_client;
      }
      else if( pair.m_publisher != null &&
               pair.m_publisher.getOwner() != null &&
               pair.m_publisher.getOwner().equals( cid ) ) {
        return pair.m_publisher;
      }
    }
    
    return null;
  }
  
  /**
   * Return the ConnectionData for this connection from the cluster
   * @param conn_id the ConnectionID to ge the ConnectionData of
   * @return the ConnectionData or null if either conn_id is not on the cluster or if there was an error
   * @throws IllegalArgumentException
   */
  @Override
  public ConnectionData getClusterConnectionData( ConnectionID conn_id )
  {
    if( conn_id == null ) {
      throw new IllegalArgumentException( "args were null" );
    }
    
    Tuple2<Tuple2<ControlID, ConnectionData>, Tuple2<ControlID, ConnectionData>> tuple_pair;
    
    // Check whether we have this stream in the cache
    if(m_router_cache.containsKey(conn_id.getStream().toString())){
       tuple_pair = m_router_cache.get(conn_id.getStream().toString());
      
       // Left is the client side and right the publisher, as updateCache writes them; the client
       // is matched first.
       if( tuple_pair.left != null && tuple_pair.left.left != null && tuple_pair.left.left.equals( conn_id.getClient() ) ) {
         return tuple_pair.left.right;
       }
       else if( tuple_pair.right != null && tuple_pair.right.left != null && tuple_pair.right.left.equals( conn_id.getClient() ) ) {
         return tuple_pair.right.right;
       }
    }
    
    return null;
  }
  
  /**
   * Runs on the Router thread from the timer event set up in initialise.
   */
  public void processKeepAliveCheck( KeepAliveCheckEvent kace ) {

    //
    // This method will check every entry in the channel_pairs map to see if the time since the last read is longer than the
    // keep-alive interval specified in the config file for TCP and UDP.
    synchronized( m_channel_pairs ) {
      // Both sides of every pair are checked; null slots are skipped in doKeepAliveCheck.
      for(ChannelPair pair : m_channel_pairs.values()) {
        doKeepAliveCheck( pair.m_client );
        doKeepAliveCheck( pair.m_publisher );
      }
    }
  }
  
  private void doKeepAliveCheck( DataChannel chan ) {
    
    //
    // This should stop NPE's from occurring
    if( chan == null ) {
      return;
    }
    
    //
    // If the channel isn't connected (2) we should ignore it.
    if( chan.getState() != Session.OK_STATE) {
      return;
    }
    
    //
    // Compare the delay with UDP/TCP interval and if greater then command the channel to send a keep-alive
    if( chan.isUsingUDP() && chan.getTimeSinceLastRead() > m_udp_keep_alive_interval ) {
      chan.sendKeepAlive();
    }
    else if( !chan.isUsingUDP() && chan.getTimeSinceLastRead() > m_tcp_keep_alive_interval ){
      chan.sendKeepAlive();
    }
  }
  
  /***************************************************************************
   * SessionController
   **************************************************************************/
  
  @Override
  public void dataReady( Session session )
  {
    // Null sessions are ignored; the reads themselves are handled later on the Router thread.
    if( session != null ) {
      addEvent( new PendingReadsEvent( session ) );
    }
  }
  
  @Override
  public void requestClose( Session session )
  {
    // Only DataChannels are dropped, and their ID must be a ConnectionID for the cast below.
    if( session != null && session instanceof DataChannel ) {
      dropConnection( (ConnectionID)session.getID() );
    }
  }
  
  private void dropConnection( ConnectionID id )
  {
    dropConnection( id.getStream(), id.getClient() );
  }
  
  public void processPendingReads( PendingReadsEvent event )
  {
    //
    // Sanity Check
    if( event == null ) {
      return;
    }
  
    //
    // EVRUDPChannels are processed by calling their processPendingReads method directly from here
    if( event.getSession() instanceof EVRUDPDataChannel ) {
      EVRUDPDataChannel chan = (EVRUDPDataChannel)event.getSession();
    
      try {
        // Reads are processed here on the Router thread, not in the selector's read path.
        chan.processPendingReads();
      }
      catch( ReadException re ) {
        m_sys_log.warn( "Receiver has picked up ReadException from: " + chan.getID() + " exception:" + re );
      
        reportStreamError( chan );
      }
    
      // Routing still runs after a ReadException, so packets decoded before the failure are passed
      // on.
      routePackets( chan );
    }
    else if( event.getSession() instanceof MuxDataChannel ) {
      //
      // For MuxDataChannels all we need to do is route the packets already read
      routePackets( (MuxDataChannel)event.getSession() );
    }
  }
}

// vim:syntax=java:ts=2
