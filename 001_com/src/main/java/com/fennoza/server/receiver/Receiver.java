package com.fennoza.server.receiver;

import com.fennoza.protocol.domain.AccessLogInfo.AccessLogAction;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.StreamErrorListener;
import com.fennoza.server.logging.LogHelper;
import com.fennoza.server.mux_handler.MuxVideoReceiver;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.session.FeedbackMessageEvent;
import com.fennoza.server.session.PendingReadsEvent;
import com.fennoza.server.session.ReadException;
import com.fennoza.server.session.SendException;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SessionController;
import com.fennoza.server.session.VideoReceiver;
import com.fennoza.utils.events.EventTimerTask;
import com.fennoza.utils.events.TimerTaskManagerFactory;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.RegisterChannelException;
import com.fennoza.utils.selector.SelectorThread;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.cache.Cache;

/**
 * The receiver handles the incoming video streams of the EVS server.
 * 
 * Video Streams to the EVS server are represented by the VideoReceiver class.
 * The Receiver uses its selector thread and event queue to handle new 
 * receivers, repairs, streaming updates, stream errors, feedback messages and 
 * receiver drops.
 */
public class Receiver extends SelectorThread implements ReceiverInterface, SessionController 
{	
	/** 
	 * The timer task for when to check to see if there are any stale video 
	 * streams
	 * @see InactiveVideoCheckEvent
	 */
	protected EventTimerTask m_inactive_task = null;
	
	/** 
	 * This is a table of the video receivers this receiver handles, indexed by 
	 * stream ID's 
	 */
	protected Map<StreamID, VideoReceiver> m_video_receivers;
	
	/** 
	 * Cache holding the connection data of the video streams, keyed by the 
	 * string form of the stream ID.
	 */
	private Cache<String, ConnectionData> m_receiver_cache;
	
	/** 
	 * The ControlLookup table allows us to lookup control details for log Entries 
	 */
	protected ControlLookup m_lookup;
	
	/** 
	 * The Error listener allows us to raise events on a stream specific basis
	 */
	protected StreamErrorListener m_error_listener = null ;
	
	/** 
	 * Constructs the Receiver object
	 */
	public Receiver(ControlLookup lookup)
	{
	   super("Receiver");
	   // Single calls are locked by the wrapper. Iteration must hold the map's own monitor, as
	   // releaseResources, stateToString and processInactiveVideoCheck do. A containsKey followed
	   // by get is two separate locked calls.
	   m_video_receivers = Collections.synchronizedMap(new HashMap<StreamID, VideoReceiver>());
	   m_lookup = lookup;
	}
	
	/** 
	 * Initialise the Receiver
	 * 
	 * @return true if initialisation succeeds
	 */
	public boolean initialise() 
	{
	   // If the selector cannot be set up, this returns false before the inactivity timer is
	   // scheduled, so no InactiveVideoCheckEvent is ever queued.
	   try
	   {
		   initSelector();
		   start();   
	   }
	   catch (IOException e)
	   {
		   return false;
	   }
	   
	   // Set up the timer task for checking for dead streams
	   m_inactive_task = TimerTaskManagerFactory.instance().scheduleEvent(this, new InactiveVideoCheckEvent(this), 1000, 1000);
	   
	   return true;
	}

    /**
	 * Sets the cache object used to store information about the video streams
	 * 
	 * @param cache The cache object used to hold information about the video streams
	 */
	public void setReceiverCache(Cache<String,ConnectionData> cache)
	{
		m_receiver_cache = cache;
	}
	
	/** 
	 * Updates the cached object for a video stream
	 * 
	 * @param stream_id The stream to update the cache for
	 * @param data The connection data to set for the stream
	 */
	private void updateCache(StreamID stream_id, ConnectionData data)
	{
		// The cache key is the string form of the stream ID, the same key used by removeFromCache
		// and getClusterConnectionData. setReceiverCache must be called before any stream is
		// added, dropped or updated.
		m_receiver_cache.put(stream_id.toString(), data);
	}
	
	/** 
	 * Removes an object from the cache when streams are deleted
	 * 
	 * @param stream_id The stream to delete
	 */
	private void removeFromCache(StreamID stream_id )
	{
		m_receiver_cache.remove(stream_id.toString());
	}	
	
	/**
	 * Set the object to deal with errors on streams.
	 */
	public void setStreamErrorListener(StreamErrorListener listener)
	{
		m_error_listener = listener;
	}
	
	/** 
	 * get the video receiver relevant to the specified stream ID
	 * 
	 * @param stream The StreamID of the video receiver
	 * @return The VideoReceiver object which handles this stream
	 */
	@Override
	public VideoReceiver getVideoReceiver(StreamID stream)
	{
		// Returns null when no receiver is held for the stream.
		VideoReceiver response = null;
		if (m_video_receivers.containsKey(stream))
			response = m_video_receivers.get(stream);
		return response;
	}

	/** 
	 * Notifies the Receiver that there is a new Video Receiver open for data 
	 * being sent to this server. If a receiver for the stream already exists
	 * and is ok, the new session is closed. Otherwise a NewVideoReceiverEvent 
	 * is added to the event queue, to be handled by 
	 * {@link #processNewVideoReceiver}.
	 *
	 * @param the_receiver the Session object which describes the new video 
	 * 		receiver session.
	 * 
	 * @see NewVideoReceiverEvent
	 */
   @Override
   public void newVideoReceiver(Session the_receiver)
   {
		// Find is m_video_receivers already contains this receiver
		// grab the id so we can examine it
		StreamID stream_id = ((ConnectionID)the_receiver.getID()).getStream();

		// check to see if this receiver has already got a video receiver
		if (m_video_receivers.containsKey(stream_id))
		{
		   // The state can change before the queued event runs, so processNewVideoReceiver repeats
		   // this check.
		   VideoReceiver existing_receiver = m_video_receivers.get(stream_id);
		   int receiver_state = existing_receiver.getState();
		   // state 2: receiver is ok
		   if (receiver_state == Session.OK_STATE)
		   {
			  m_sys_log.warn("Failed to add video receiver. Existing VideoReceiver is ok");
			  the_receiver.closeSession();
			  return;			                 
		   }
		}
		
		// All is well. The add happens later when we have queue scheduled the 
		// Add event.
		m_sys_log.debug("Adding new VideoReceiver '" + stream_id.getName() + "' ...");
		// The session must be a VideoReceiver. Otherwise the cast fails here, on the caller's
		// thread, and nothing is queued.
		addEvent(new NewVideoReceiverEvent((VideoReceiver)the_receiver));
	}

   /** 
	* Processes a {@link NewVideoReceiverEvent} and handles the addition of 
	* a new video receiver into the system.
	* 
	* The buffer of the new receiver is initialised first; on failure the 
	* session is closed. If an existing receiver for the stream is ok, the 
	* new one is closed and dropped. Otherwise the new receiver repairs the 
	* old one, is added to the m_video_receivers table, registered with the 
	* selector and cached. If registration fails, the new receiver is closed 
	* and removed again. Any old receiver is finally removed and closed.
	* 
	* @param event The event added to the event queue for processing the new 
	* 	Video Receiver.
	* 
	* @see NewVideoReceiverEvent
	* @see Receiver#newVideoReceiver(Session)
	*/
	public void processNewVideoReceiver(NewVideoReceiverEvent event)
	{
		// get the session from the event object
		VideoReceiver vr = (VideoReceiver)event.getSource();
		
		// Find is m_video_receivers already contains this receiver
		// grab the id so we can examine it
		StreamID stream_id = ((ConnectionID)vr.getID()).getStream();

		VideoReceiver old_vr = null;
		try
		{
		   // The buffer is set up before the table is consulted, so a failed buffer leaves the
		   // table, the cache and any old receiver untouched.
		   vr.initialiseBuffer();
		}
		catch (InstantiationException ie)
		{
		   m_sys_log.warn("Receiver, failed creating buffer for stream: "  + stream_id.getName());
		   vr.closeSession();
		   return;
		}
		
		// see if its a repair
		if (m_video_receivers.containsKey(stream_id))
		{
		   old_vr = m_video_receivers.get(stream_id);
		   int receiver_state = old_vr.getState();
		   // state 2: receiver is ok
		   if (receiver_state == Session.OK_STATE)
		   {
               // An attempt to repair an ok VideoReceiver is dropped.
			   m_sys_log.warn("VideoReceiver has attempted a repair but the current VR is ok.");
			   vr.closeSession();
			   // A null vr makes the block below skip the table, selector, access log and cache
			   // steps.
			   vr = null;
			   old_vr = null;
		   }
		   else
		   {
			   m_sys_log.info("VideoReceiver has arrived to repair stream: " + stream_id.getName());
			   // The new receiver takes over from the old one before it replaces it in the table.
			   vr.repairSession(old_vr);
		   }
		}
		else
		{
		   m_sys_log.info("New VideoReceiver has arrived for stream: " + stream_id.getName());
		}
		
		/**
		 * If the vr is null here, the repair was rejected. Otherwise, put the 
		 * new object into its correct place, and remember to delete any old 
		 * objects.
		 */
		try 
		{
		   if (vr != null)
		   {
		      // Finally add the object to the table. We must have the details 
		      // of the new VideoReceiver in the table before we add it to the 
			  // selector. If this was done the other way around. error 
			  // conditions could generate events based on a non-existing 
			  // video receiver.
		      m_video_receivers.put(stream_id, vr);
			
   	      	  // Marking it ok before registration means a later newVideoReceiver for the same
   	      	  // stream closes the newcomer.
   	      	  vr.setState(Session.OK_STATE);
		      vr.registerChannels(this);
              
		      // Set ourselves as the controller associated with this session
		      vr.setSessionController(this);
              
              // When no local control session exists for the owner, the access log records the
              // principal as "Unknown".
              ControlID controlID = stream_id.getOwner();
              String principalName = m_lookup.getLocalControlSession(controlID).map(Session::getPrincipalName).orElse("Unknown");
              
              // START_STREAM is logged only after registration succeeds. A
              // RegisterChannelException skips both this entry and the cache update.
              LogHelper.LogEntryToAccessLog(
                  principalName,
                  controlID.getRemoteAddress().toString(),
                  null,
                  AccessLogAction.START_STREAM, 
                  stream_id.getName(),
                  stream_id.getOwner().getRemoteAddress().toString());
			
			   // Success, so update the cached Object
			   updateCache(stream_id, vr.getConnectionData());
		   }
		} 
		catch (RegisterChannelException rce) 
		{
		   // Everything in the try is inside the vr != null block, so vr is non-null here. The
		   // table entry and cache entry put for this stream are undone.
		   m_sys_log.warn("Adding channel for VideoReceiver generated an exception: " + vr + ", " + rce.getMessage());
		   vr.removeChannels(this);
		   vr.closeSession();
		   m_video_receivers.remove(stream_id);
		   removeFromCache(stream_id);
		}

		// If this is a repair, then drop the old one now.
		if (old_vr != null)
		{
		   // Channels are removed before the session is closed, the same order used when dropping.
		   old_vr.removeChannels(this);
			      
		   // close the video receiver session
		   old_vr.closeSession();
		}
	}
	
	/** 
	 * Method used for dropping a connection to the Receiver from a controller. 
	 * If the given control owns the stream and a receiver exists for it, the 
	 * drop is postponed using the event queue via {@link #addEvent}.
	 * 
	 * @param stream_id the stream to drop
	 * @param owner The control claiming they can drop the stream. Other controls
	 * not being the owner of this stream, are not permitted to drop it.
	 * 
	 * @see DropVideoReceiverEvent
	 * @see Receiver#processDropVideoReceiver(DropVideoReceiverEvent)
	 */
   @Override
   public void dropConnection(StreamID stream_id, ControlID owner)
   {
       // only the owner of the stream may drop it
       if (stream_id.getOwner() != null && stream_id.getOwner().equals(owner) == true)
       {
          // A drop stream is posted using the event queue.
          if (m_video_receivers.containsKey(stream_id) == true)
          {
             // Generate the DropVideoReceiverEvent and drop the stream after
             // this has been processed
	         addEvent(new DropVideoReceiverEvent(stream_id));
          }
       }
   }

   /**
    * Attached as the processor for the {@link DropVideoReceiverEvent} this 
    * method simply drops the receiver from the internal m_video_receivers table
    * and deletes it from the cache and the registered selection channels.
    * 
    * Finally, it logs the stop to the access log and closes the video 
    * receiver's connection. 
    *
    * @param event The event to process
    * 
	 * @see DropVideoReceiverEvent
	 * @see Receiver#dropConnection(StreamID, ControlID)
    */
   public void processDropVideoReceiver(DropVideoReceiverEvent event)
   {
      // A null event is ignored.
      if (event == null)
         return;

      StreamID stream_id = (StreamID)event.getSource();
      // dropConnection and requestClose can both queue a drop for the same stream. The second one
      // finds no entry and only logs a warning.
      VideoReceiver receiver = m_video_receivers.get(stream_id);
      if (receiver != null)
      {
         // First of all remove it from the table. This matches m_video_receivers 
		 // with close receiver functionality.
         m_video_receivers.remove(stream_id);
         
         // Remove the streamid from the cache..
         removeFromCache(stream_id);
         
	     // Make sure we remove the VideoReceiver from the selector before 
	     // closing it.
	     receiver.removeChannels(this);

         ConnectionID conn_id = (ConnectionID)receiver.getID();
         // only log the stop when all the id details are present
         if (conn_id != null) {
             // These details come from the receiver's own ID, not the event's stream. If any of
             // them is null, the stop is not logged, but the receiver is still closed.
             StreamID stream = conn_id.getStream();
             if (stream != null && stream.getName() != null && stream.getOwner() != null) {
                 if (stream.getOwner().getRemoteAddress() != null) {
                     ControlID owner = stream.getOwner();
                     if (owner != null && owner.getRemoteAddress() != null) {
                         String principalName = m_lookup.getLocalControlSession(owner).map(Session::getPrincipalName).orElse("Unknown");
                         
                         LogHelper.LogEntryToAccessLog(
                             principalName, 
                             owner.getRemoteAddress().toString(), 
                             null,
                             AccessLogAction.STOP_STREAM, 
                             stream.getName(), 
                             stream.getOwner().getRemoteAddress().toString());
                     }
                 }
             }
         }
         // I have now finished with the Receiver itself, so I let it 
		 // destroy itself nicely.
         receiver.closeSession();
      }
      else
      {
         Slf4jLoggerManager.getSystemLogger().warn("Tried to drop a video receiver for a stream that isn't in the lookup table: " + stream_id);
      }
   }

   /**
    * This method is called by the SelectorThread when it detects that it 
    * can be read from on a channel. The method uses attachment to retrieve 
    * the Video Receiver. The {@link VideoReceiver#doRead} 
    * method requires the SelectableChannel object, which is retrieved from the
    * SelectionKey, so we pass this in to the doRead. A ReadException is 
    * caught and handled by {@link #reportStreamError}.
    *
    * @param key The {@link SelectionKey} which has been found to notify this 
    * selection method.
    * 
    * @see VideoReceiver#doRead
    * @see #reportStreamError
    */
   @Override
   protected void readFromChannel(SelectionKey key)
   {
      // The key's attachment is cast to VideoReceiver, so every channel registered with this
      // selector must carry one.
      VideoReceiver vr = (VideoReceiver)key.attachment();

      try
      {
         // Call doRead on the VideoReceiver
		 // Can throw a read exception under certain conditions.
         vr.doRead(key.channel());
      }
      catch (ReadException e)
      {
		   // The read failed, so report the stream as in error.
     	   m_sys_log.warn("Receiver has picked up ReadException from: " + vr.getID() + " exception:" + e);
		   this.reportStreamError(vr);
      }
   }

   /**
    * Sets state 3, which makes processStreamError ignore later errors for this receiver. The
    * receiver stays in the table and the cache. The listener hears about it only if one is set and
    * the receiver has an ID.
    */
   private void reportStreamError(VideoReceiver receiver)
   {
		   m_sys_log.warn("VideoReceiver encountered an error " + receiver.getID());
		   // state 3: receiver is in error
		   receiver.setState(Session.ERROR_STATE);
		   // Next thing to do is remove it from the selector.
		   receiver.removeChannels(this);
		   // Notify the Manager or whatever other classes registered with us 
		   // that this stream is in error state.
		   if (m_error_listener != null && receiver.getID() != null)
		   {
			  // The listener gets the client side of the connection, whereas the inactivity report
			  // passes the stream's owner.
			  ConnectionID conn_id = (ConnectionID)receiver.getID();
			   m_error_listener.reportStreamError(conn_id.getStream(), 
			                                         conn_id.getClient());
		   }
   }
   
   /**
    * This method is called by the SelectorThread when it detects that it 
    * can be written to on a channel. The method uses attachment to retrieve 
    * the VideoReceiver that requested to be written to by the method. The 
    * {@link VideoReceiver#doWrite} method requires the 
    * SelectableChannel object, which is retrieved from the
    * SelectionKey, so we pass this in to the doWrite. A SendException is 
    * caught and handled by {@link #reportStreamError}.
    * 
    * If there is no more data to write to the client, the write interest op is 
    * specifically removed from the selection key.
    *
    * @param key The {@link SelectionKey} which has been found to be writeable
    * 
    * @see VideoReceiver#doWrite
    * @see #reportStreamError
    */
   @Override
   protected void writeToChannel(SelectionKey key)
   {
	  VideoReceiver vr = (VideoReceiver)key.attachment();

      // A socket channel is nearly always writable. If OP_WRITE stayed set after a complete write,
      // the selector would keep reporting this key. A partial write leaves the interest set so the
      // rest is written on a later pass.
      try
      {
	     // write the pending data to the channel
		 if (vr.doWrite(key.channel()) == true)
		 {
            // remove the key from the write keys interest op if we've done a 
            // complete write
        	key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
		 }
      }
      catch (SendException se)
      {
		   // the send failed, so report the stream as in error.
     	   m_sys_log.warn("Receiver has picked up SendException from: " + vr.getID() + " exception:" + se);
		   reportStreamError(vr);
      }
   }

   /**
    * This method implements the releaseResources method then calls the super 
    * class's releaseResources.
    * 
    * This specialisation iterates through the internal m_video_receivers, 
    * removes them from the selector, closes their sessions and removes them 
    * from the cache. At the very end of this method, the super classes release 
    * resources method is finally called. 
    */
   @Override
   public void releaseResources()
   {
      // The lock is held for the whole loop so no other thread changes the map mid-iteration. The
      // table is cleared only after the loop, because removing entries inside a for-each over
      // keySet would fail.
      synchronized (m_video_receivers)
      {
   	  	  for (StreamID stream_id : m_video_receivers.keySet())
   	  	  {
	         VideoReceiver vr = m_video_receivers.get(stream_id);
	         vr.removeChannels(this);
      
	         // close the video receiver session
		     vr.closeSession();

		     // remove it from the cache
 		     removeFromCache(stream_id);
   	  	  }
      }

	  // Remove all items from the table.
      m_video_receivers.clear();
      
      // From here on, stream errors and inactivity are no longer reported to any listener.
      m_error_listener = null;
      
      // The superclass is released last, after every receiver has left the selector.
      super.releaseResources();
   }

   /**
    * This method is used to discover if the Receiver contains the given 
    * VideoReceiver object.
    * 
    * @param vr the Video Receiver to check existance for.
    * 
    * @return true if this Receiver has the passed in VideoReceiver object 
    *    attached. false if it does not.
    */
   public boolean contains(VideoReceiver vr)
   {
	  // The comparison uses equals, so a different receiver now holding the same stream, for
	  // example after a repair, gives false.
	  StreamID stream_id = ((ConnectionID)vr.getID()).getStream();
	  VideoReceiver vr_local = m_video_receivers.get(stream_id);
	  boolean result = false;
	  if (vr_local != null && vr_local.equals(vr))
	  {
		 result = true;
	  }
	  return result;
   }
   
   /**
    * Determines if the stream is found in m_video_receivers.
    * 
    * @param stream_id the stream to check existance for.
    * 
    * @return true if the stream exists in this Receiver object
    */
   private boolean doesStreamExist(StreamID stream_id)
   {
   	  return m_video_receivers.containsKey(stream_id);
   }   
   
   /**
    * Notifies the receiver that the given stream is in trouble. If the 
    * connection is incoming and the stream exists, a StreamErrorEvent is 
    * added to the m_event_queue so that the Receiver's processor handles the 
    * stream error.
    * 
    * @param conn_id contains details of the stream that is in error.
    */
   @Override
   public void notifyStreamError(ConnectionID conn_id)
   {
	  // is this a receiver conn id?
	  if (conn_id.isIncoming() == false || doesStreamExist(conn_id.getStream()) == false)
	  {
		  // Outgoing connections are ignored, as are streams this Receiver does not hold.
		  m_sys_log.warn("Receiver ignoring stream error on stream which does not exist " + conn_id);
		  return;
	  }
	  
	  // add an event to the queue.
	  m_sys_log.debug("notifying Receiver of error on stream: " + conn_id.getStream().getName() + " client: " + conn_id.getClient().getName());
	  // Existence is checked again when the event is processed, since a queued drop may remove the
	  // stream first.
	  addEvent(new StreamErrorEvent(conn_id));
   }

   /**
    * Deals with the StreamErrorEvent that is created upon the receiving of 
    * a notification that a Stream contains a failure event. If the stream 
    * exists and its receiver is not already in error, the error is reported 
    * via {@link #reportStreamError(VideoReceiver)}. The cache is then updated.
    *
    * @param event the event to process
    * 
    * @see #notifyStreamError(ConnectionID)
    */
   public void processStreamError(StreamErrorEvent event)
   {
	   StreamID stream_id = event.getStream();
	   // The stream may have been dropped since notifyStreamError queued this event.
	   if (doesStreamExist(stream_id) == false)
		   return;
	   
	   // we do exist so fault this VR.
	   m_sys_log.debug("Reporting stream error on stream: '" + stream_id.getName() + "' in Receiver.");
       
       VideoReceiver receiver = m_video_receivers.get(stream_id);
       // this provides the defensive measure for processing only one stream error request 
       // (state 3: receiver is in error)
       if (receiver.getState() != Session.ERROR_STATE)
       {
     	  // Only the first error is reported. Repeats still reach the cache update below.
     	  reportStreamError(receiver);
       }
       else
       {
     	  m_sys_log.debug("VideoReceiver: " + stream_id.getName() + " ignoring stream_error event as state is already error");
       }
       // we now update the cache.
       updateCache(stream_id, receiver.getConnectionData());
   }
   
   /**
    * Deals with the FeedbackMessageEvent. We get the stream from the target of 
    * this feedback event and then look up the VideoReceiver from the internal 
    * structure. If the VideoReceiver exists, then we finally call the 
    * feedbackMessageReceived on the VideoReceiver with respect to this 
    * FeedbackMessageEvent
    * 
    * @param event the Feedback Message Event to be dispatched to the 
    * VideoReceiver object which has received it.
    * 
    * @see VideoReceiver#feedbackMessageReceived(FeedbackMessageEvent)
    */
   public void processFeedbackMessage(FeedbackMessageEvent event)
   {
	  // determine the stream id
	  StreamID stream_id = null;
	  // instanceof is false for null, so a null target takes the warning branch.
	  if (event.getTarget() instanceof ConnectionID)
	  {
		 stream_id = ((ConnectionID)event.getTarget()).getStream();
	  }
	  else if (event.getTarget() instanceof StreamID)
	  {
		 stream_id = (StreamID)event.getTarget();
	  }
	  else
	  {
		  m_sys_log.warn("Receiver got a feedback message with a bad target: " + event.getTarget());
		  return;
	  }
	  
      // see if we have a VideoReceiver for this stream
      VideoReceiver receiver = m_video_receivers.get(stream_id);
      if (receiver != null)
      {
         receiver.feedbackMessageReceived(event);
      }
      else
      {
    	 m_sys_log.warn("Got a feedback message for a video receiver that doesn't exist: " + event.getTarget() + ", " + event.getMessage());
      }
   }

    /**
	 * This method deals with the retrieval of any ConnectionData objects that are 
	 * determined to be handled by this server. We don't deal with the Streamers at 
	 * all.
	 * 
     * @param id The StreamID to obtain the connection data object for.
     * 
     * @return The connection data object for the stream or null if it is not found by
     *         this object.
     */
	@Override
	public ConnectionData getConnectionData(StreamID id)
	{
		// default return
		if (id == null)
			return null ;
		
		// see if we have it as a video receiver
		ConnectionData data = null ;
		// Live data comes from the receiver itself, not from the cache.
		if (m_video_receivers.containsKey(id) == false)
		{
			return null ;
		}
		VideoReceiver vr = m_video_receivers.get(id);
		data = vr.getConnectionData();
		return data ;			
	}

    /**
	 * Looks the stream ID up in the receiver cache and returns any connection 
	 * data held there.
	 * 
     * @param id The StreamID to obtain the connection data object for.
     * 
     * @return The connection data object for the stream or null if it is not found by
     *         this object.
     */
	@Override
	public ConnectionData getClusterConnectionData(StreamID id)
	{
		// default return
		if (id == null)
			return null ;
		
		// This reads only the cache, so it answers for any stream with an entry under this key,
		// even one not in m_video_receivers.
		return m_receiver_cache.get(id.toString());
	}
   
	/**
	 * Null or unknown streams are ignored. For a known stream, the receiver's parameters are
	 * updated first and then the cache is refreshed from it.
	 */
	@Override
	public void updateStreamingParams(StreamID stream_id)
	{
		// default return
		if (stream_id == null)
			return ;
		
		// see if we have it as a video receiver
		if (m_video_receivers.containsKey(stream_id) == false)
		{
			return ;
		}
		VideoReceiver vr = m_video_receivers.get(stream_id);
		vr.updateStreamingParams(stream_id);

		// finally, update the cached details.
		updateCache(stream_id, vr.getConnectionData());
	}

	@Override
	public String stateToString()
	{
		// With no streams, the result is "  Receiver", "    Events in queue = N", "    Total Video
		// Streams = 0", followed by a blank line.
		String s = "  Receiver\n";
		s += "    Events in queue = " + m_event_queue.size() + "\n";
		s += "    Total Video Streams = " + m_video_receivers.size() + "\n";
		
		if (m_video_receivers.size() > 0)
		{
			s += "    STREAMS:\n";
			
			// Step through the table giving both the ID and the streaming state.					   
			synchronized (m_video_receivers)
			{
		   	  	 for (StreamID stream_id : m_video_receivers.keySet())
		   	  	 {
		   	  		 VideoReceiver vr = m_video_receivers.get(stream_id);
		            s += "      " + stream_id.toString() + " STATE: '" + Session.stateToString(vr.getState()) + "'\n";
		   	  	 }
			}
		   
		}
		s += "\n";
		
		return s;
	}
	
	/** 
	 * This method is called every time a {@link InactiveVideoCheckEvent}
	 * timer task is processed. The interval for this timer task is
	 * every second, so this method is called quite regularly.
	 * 
	 * Streams marked for deletion are removed from the table. If we find an
	 * inactive ok stream then a keep alive is sent and the error listener is
	 * informed that the stream is inactive.
	 * 
	 * @param event the timer event being processed.
	 */
	public void processInactiveVideoCheck(InactiveVideoCheckEvent event)
	{		
		if (event == null)
			return;
		
		/**
		 * we can now step through the streams, checking for the validity of 
		 * each stream.
		 */
		synchronized (m_video_receivers)
		{
			// Removing through the iterator is the only way to drop entries during this loop
			// without a ConcurrentModificationException.
			Iterator<StreamID> itor = m_video_receivers.keySet().iterator();
			while (itor.hasNext())
			{
				StreamID stream_id = itor.next();
				VideoReceiver vr = m_video_receivers.get(stream_id);
				
				// remove those which have been marked for deletion
				if (stream_id.getIDNumber() == -1)
				{
					// Entries whose ID number is -1 are only taken out of the table. Their
					// sessions and cache entries are not touched here.
					itor.remove();					
				}
				// check to see if we have any activity on still alive streams
				// (state 2: receiver is ok)
				else if (vr.getState() == Session.OK_STATE)
				{
					// get the time of inactivity	
					int timeout = Integer.parseInt(Configuration.getProperty("video_active_timeout"));
					// The property is read on every check and must parse as an integer, or
					// parseInt throws. It is compared with a millisecond difference. Example:
					// timeout 5000 and last read 6000 ms ago gives 6000 > 5000, so a keep-alive is
					// sent and inactivity is reported. This repeats on each check until data
					// arrives.
					int time_since_packet = (int)(System.currentTimeMillis() - vr.getLastReadTime());
					if (time_since_packet > timeout)
					{
						m_sys_log.warn("A VideoReceiver: " + stream_id.getName() + " has been found to be inactive, last read = " + time_since_packet);
						// attempt at causing a read event
						vr.sendKeepAlive();
						if (m_error_listener != null)
						{
							m_error_listener.reportStreamInactive(stream_id, stream_id.getOwner());
						}
					}
				}
			}
		}		
	}

	/**
	 * This method allows the server to determine if stream is still active in the 
	 * Receiver, ie it is found in m_video_receivers and has been read from
	 * within the configured timeout.
	 * 
	 * @param id the stream to check.
	 * 
	 * @return true if the stream exists in this Receiver object and 
	 * is active
	 */
	@Override
	public boolean isActive(StreamID id)
	{
		// default return
		if (id == null)
			return false ;
		
		// see if we have the stream first
		if (m_video_receivers.containsKey(id) == false)
		{
			return false ;
		}
		VideoReceiver vr = m_video_receivers.get(id);
		
		// then check its timer
		int timeout = Integer.parseInt(Configuration.getProperty("video_active_timeout"));
		int time_since_packet = (int)(System.currentTimeMillis() - vr.getLastReadTime());
		// This is a strict less-than, while the inactivity check uses strictly greater. At exactly
		// the timeout, for example 5000 ms with timeout 5000, the stream is neither active nor
		// reported inactive.
		if (time_since_packet < timeout)
		{
			return true;
		}
		return false;
	}
	
	/**
     * The videoreceiver calls this method to let us know that there is data 
     * ready to be read on its MUX Handler.
     *
     * A PendingReadsEvent is added to the event queue, unless an equal event 
     * is already queued, so that the pending messages are processed in the 
     * Receiver's own time.
     * 
     * @param vr the VideoReceiver that got the data ready for consumption.
     */ 
	@Override
    public void dataReady(Session vr)
   {
      // Duplicate detection relies on PendingReadsEvent equality. A null session is never queued.
      PendingReadsEvent event = new PendingReadsEvent(vr);
	   
      // ensure we don't post the video receiver into the event queue twice
      if (m_event_queue.contains(event) == true)
      {        
         return;
      }

      if (vr != null)
      {   
    	  addEvent(event);
      }   
   }
   
	/** 
	 * Informs the Session Controller that the Session has experienced a 
	 * problem and needs to be closed. For a VideoReceiver this action is added 
	 * to the event queue as a drop video receiver event.
	 * 
     * @param source the session that needs closing. 
     */
	@Override
	public void requestClose(Session source)
	{
		// Sessions that are not VideoReceivers are ignored.
		if (source == null)
		{
			return ;
		}

		// grab the Session ID of the source
		if (source instanceof VideoReceiver)
		{
			// add the drop connection event to the event queue to ensure we do 
			// the drop and remove from the receivers table
			StreamID stream_id = ((ConnectionID)source.getID()).getStream();
			// The drop is queued rather than done here, so the table is changed only by the event
			// processing.
			addEvent(new DropVideoReceiverEvent(stream_id));			
		}				
	}

	/**
     * A VideoReceiver has data to be read from an incoming connection.
     * This method processes the pending messages of a MuxVideoReceiver. 
     * 
     * @param event The PendingReadsEvent object that contains 
     * which VideoReceiver has pending data to be read for Receiver 
     * processing. 
     */
    public void processPendingReads(PendingReadsEvent event)
    {
    	if (event == null)
    		return ;
    	
    	// Only MuxVideoReceiver sessions have pending messages processed. Other sessions are
    	// ignored.
    	if (event.getSession() instanceof MuxVideoReceiver)
    	{
    	   MuxVideoReceiver vr = (MuxVideoReceiver)event.getSession();
    	   vr.processPendingMessages();
    	}
     }

}
