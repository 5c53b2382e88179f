package com.fennoza.server.sender;

import com.fennoza.protocol.DataCounter;
import com.fennoza.protocol.domain.AccessLogInfo;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.buffer.NewDataListener;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.controller.StreamErrorListener;
import com.fennoza.server.logging.LogHelper;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.protocol.evp.udp.EVUDPVideoSender;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.receiver.StreamErrorEvent;
import com.fennoza.server.session.FeedbackMessageEvent;
import com.fennoza.server.session.PendingReadsEvent;
import com.fennoza.server.session.ReadException;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SessionController;
import com.fennoza.server.session.VideoSender;
import com.fennoza.utils.selector.RegisterChannelException;
import com.fennoza.utils.selector.SelectorThread;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.cache.Cache;

/**
 * Handles requests to send video to clients.
 */

public class Sender
    extends SelectorThread
    implements NewDataListener, SenderInterface, SessionController
{
    // Reference to an error listener used to notify other components when a
    // stream has ceased
    protected StreamErrorListener m_error_listener = null;
    // Tracks video sessions
    protected Map<StreamID, Map<ControlID,VideoSender>> m_video_senders = null;
    // Cached video senders across the cluster
    private Cache<String, Map<ControlID, ConnectionData>> m_senders_cache;

    // Reference to component responsible for looking up StreamIDs
    protected ControlLookup m_lookup;

    /**
     * Constructor.
     * @param lookup Used to access StreamIDs
     */

    public Sender(ControlLookup lookup)
    {
        super("Sender");
        m_lookup = lookup;
    }

    /**
     * Performs startup operations.
     * @return true if ok, otherwise false
     */

    public boolean initialise()
    {
        boolean result = true;
        // The map is created before start() so the selector thread never sees it null. It is set
        // even when startup then fails.
        m_video_senders =
            Collections.synchronizedMap(new HashMap<StreamID, Map<ControlID, VideoSender>>());

        try
        {
            initSelector();

           // We are going to start listening for messages
            start();
        }
        catch (IOException e)
        {
            // Only an IOException from initSelector or start makes startup report false.
            result = false;
        }

        return result;
    }

    public void setMetrics(Metrics metrics) {
        metrics.getMetric(Metrics.VIDEO_SOCKET_RECEIVE_BW).setSampler(() -> {
            // getAndSet(0) both reads and resets the counter, so each sample covers only the bytes
            // since the previous one, in bits. For example, 1500 bytes gives 12000.
            long bytes = m_data_read.getAndSet(0);
            return bytes * 8;
        });

        // Same read-and-reset sampling, applied to bytes written.
        metrics.getMetric(Metrics.VIDEO_SOCKET_SEND_BW).setSampler(() -> {
            long bytes = m_data_written.getAndSet(0);
            return bytes * 8;
        });
    }

    /**
     * Must be called before any sender is added, because addVideoSender, removeVideoSender and
     * releaseResources use this cache without a null check.
     */
    public void setSenderCache(Cache<String, Map<ControlID, ConnectionData>> cache) {
        m_senders_cache = cache;
    }

    /**
     * Cache keys are the stream's toString(), so two StreamIDs with the same text share one
     * cluster entry.
     */
    private void updateCache(StreamID stream, Map<ControlID, ConnectionData> videoSenders) {
        m_senders_cache.put(stream.toString(), videoSenders);
    }

    private void updateCache(StreamID stream, ControlID client, ConnectionData connectionData) {
        String id = stream.toString();
        Map<ControlID, ConnectionData> sendersForStream = m_senders_cache.get(id);
        if (sendersForStream == null) sendersForStream = new HashMap<>();
        sendersForStream.put(client, connectionData);
        updateCache(stream, sendersForStream);
    }

    private void removeFromCache(StreamID id, ControlID clientId) {
        String stream = id.toString();
        Map<ControlID, ConnectionData> sendersForStream = m_senders_cache.get(stream);
        if (sendersForStream != null && sendersForStream.containsKey(clientId)) {
            sendersForStream.remove(clientId);
            if (sendersForStream.size() == 0) {
                //If there are no clients for the stream we should remove it
                m_senders_cache.remove(stream);
            } else {
                m_senders_cache.put(stream, sendersForStream);
            }
        }
    }

    private void removeFromCache(StreamID id) {
        String stream = id.toString();
        m_senders_cache.remove(stream);
    }

    /**
     * Set the listener to report stream errors to. @see
     * StreamErrorEvent.notifyEventListener for more information.
     * @param error_listener The listener to use
     */

    public void setStreamErrorListener(StreamErrorListener error_listener)
    {
        m_error_listener = error_listener;
    }

//==================================================================================
// NEW VIDEOSENDERS
//===================================================================================


    /**
     * Called by an outside object to initiate a new video
     * send operation for a client.
     * @param videoSender The new video sender
     */

    public void newVideoSender(Session videoSender)
    {
        // Senders are created on the selector thread; this only queues the request.
        addEvent(new NewVideoSenderEvent((VideoSender)videoSender));
    }

    /**
     * Processing thread calls this to perform the object creation
     * @param event The relevant event
     */

    public void processNewVideoSender(NewVideoSenderEvent event)
    {
        if (event == null)
        {
            m_sys_log.warn("processNewVideoSender called with a null event.");
            return;
        }

        VideoSender vs = (VideoSender)event.getSource(); //get the VideoSender
        ConnectionID cid = (ConnectionID) vs.getID();    //from that get the CID

        // get the streamID
        StreamID stream_id = cid.getStream();

        // get the clientID
        ControlID client_id = vs.getOwnerID();

        // The principal is copied only when the client has a control session on this node;
        // otherwise the access log records "Unknown".
        Optional<ControlSession> controlSession = m_lookup.getLocalControlSession(client_id);
        controlSession.ifPresent(cs -> vs.setPrincipal(cs.getPrincipal()));

        m_sys_log.debug("New VideoSender: {} is being setup...", vs);

        // Reference to an existing video sender for the stream/client combination
        VideoSender existing_video_sender = null;

        try
        {
            // The buffer is set up before any map or cache changes. If it fails, the session is
            // closed and nothing about it was recorded.
            vs.initialiseBuffer();
            m_sys_log.debug("VideoSender: {} buffer initialised", vs);
        }
        catch (InstantiationException e)
        {
           m_sys_log.warn("Sender, failed creating buffer for stream: {}", stream_id);
           vs.closeSession();
           return;
        }

        // Check if the stream and client combination already exists
        // and is still open (state 2). If it is, then don't re-create it
        if (doesStreamExist(stream_id, client_id))
        {
            existing_video_sender = getVideoSender(stream_id, client_id);

            // A sender still open is kept and the newcomer is closed; one in any other state is
            // torn down and replaced by the new one below.
            if (existing_video_sender.getState() != Session.OK_STATE)
            {
                m_sys_log.info("Repairing VideoSender: '" + vs.getID() + "'");

                // Clean up old video sender
                existing_video_sender.removeChannels(this);
                existing_video_sender.closeSession();
            }
            else
            {
                m_sys_log.warn("VideoSender already exists: '" + vs.getID()+"', closing session");
                vs.closeSession();
                return;
            }
        }

        String principalName = controlSession.map(Session::getPrincipalName).orElse("Unknown");
        LogHelper.LogEntryToAccessLog(
                principalName,
                client_id.getRemoteAddress().toString(),
                client_id.getMetaDataClientString(),
                AccessLogInfo.AccessLogAction.START_STREAM,
                stream_id.getName(),
                stream_id.getOwner().getRemoteAddress().toString());

        // Add the video sender to the list
        addVideoSender(stream_id, client_id, vs);

        // Set the state of the video sender to open
        vs.setState(Session.OK_STATE);

        // Count the data sent and received by the video sender
        vs.setDataCounter(m_video_data_counter);

        // Now register the new video connection's channels with
        // this object.
        try
        {
            // Register my channels with this object
            vs.registerChannels(this);

            // Allow the video sender to notify us if the controller needs
            // to be informed
            vs.setSessionController(this);

            vs.setNewDataListener(this);
            m_sys_log.info("New VideoSender: '" + vs.getID()+"' has been added.");
        }
        catch (RegisterChannelException e)
        {
            // On failure the channels come off first, then the sender leaves both the local map
            // and the cluster cache.
            m_sys_log.warn("Adding channel for VideoSender generated an exception: "+vs+", "+e.getMessage());

            // Remove any channels first
            vs.removeChannels(this);

            // Remove the video sender
            removeVideoSender(stream_id, client_id);
        }
    }

//=================================================================================================================



//====================================================================================================================
// DROP VIDEOSENDERS
//====================================================================================================================

    /**
     * Removes the VideoSender specified by the two ids
     * @param event A DropVideoSenderEvent containing the relevant ids
     */

    public void processDropVideoSender(DropVideoSenderEvent event)
    {
        // Get the two ids
        StreamID stream_id = event.m_stream_id;
        ControlID client_id = event.m_control_id;

        m_sys_log.info("Dropping VideoSender "+stream_id+", "+client_id);

        if (!doesStreamExist(stream_id, client_id))
        {
            m_sys_log.warn("Tried to drop a video sender for a stream that doesn't exist: "+stream_id+", "+client_id);
            return;
        }

        String principalName = m_lookup.getLocalControlSession(client_id).map(Session::getPrincipalName).orElse("Unknown");
        LogHelper.LogEntryToAccessLog(
                principalName,
                client_id.getRemoteAddress().toString(),
                client_id.getMetaDataClientString(),
                AccessLogInfo.AccessLogAction.STOP_STREAM,
                stream_id.getName(),
                stream_id.getOwner().getRemoteAddress().toString());

        // Remove the video channels first
        VideoSender s = removeVideoSender(stream_id, client_id);

        if (s != null)
        {
            s.removeChannels(this);
            s.closeSession();
        }
    }

//=================================================================================================================







//====================================================================================================
// VIDEOSENDER based channel listeners
//====================================================================================================


    /**
     * Called as a result of a channel read event. The original stream object, contained
     * within the key is used to get an instance of the VideoSender targeted for
     * receipt of the data. Called once the channel can be read from using a non-blocking read()
     * @param key The SelectionKey related to the read event
     */

    protected void readFromChannel(SelectionKey key)
    {
        // Get video sender cached in the selection key
        VideoSender vs = (VideoSender)key.attachment();

        if (vs != null)
        {
            // And pass the call to it
            try
            {
                // Don't do anything unless the stream is open
                if (vs.getState() != Session.OK_STATE) return;

                // Any exception from the read becomes a stream error. That deregisters this key's
                // channels, so a failing sender is not read again.
                vs.doRead(key.channel());
            }
            catch (Exception e)
            {
                m_sys_log.warn("Sender has picked up an Exception from: " + vs.getID(),e);
                reportStreamError(vs);
            }
        }
    }

    private void reportStreamError(VideoSender vs)
    {
        m_sys_log.warn("Reporting Stream Error on stream: " + vs);

        // Remove the channels of this video sender without closing the session
        vs.removeChannels(this);

        // Mark the video sender as being in error
        vs.setState(Session.ERROR_STATE);

        ConnectionID cid = (ConnectionID) vs.getID();

        // Signal to interested listeners that the VideoSender has failed
        if (m_error_listener != null && cid != null)
            m_error_listener.reportStreamError(cid.getStream(), vs.getOwnerID());
    }

    /**
     * Called as a result of a channel write event. The original stream object, contained
     * within the key is used to get an instance of the VideoSender targeted for
     * receipt of the data. Called once the channel can be write to using a non-blocking write()
     * @param key The SelectionKey related to the write event
     */

    protected void writeToChannel(SelectionKey key)
    {
        // Get video sender cached in the selection key
        VideoSender vs = (VideoSender)key.attachment();

        if (vs != null)
        {
            // And pass the call to it
            try
            {
                // Don't do anything unless the stream is open
                if (vs.getState() != Session.OK_STATE) return;

                // Attempt the write
                if (vs.doWrite(key.channel()))
                {
                    // clear the select op if all the data has been sent
                    key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                }
            }
            catch (Exception e)
            {
                m_sys_log.warn("Sender has picked up an Exception from: " + vs.getID(),e);
                reportStreamError(vs);
            }
        }
    }
//======================================================================================================================



//======================================================================================================================
// Infrastructure Methods
//======================================================================================================================

    /**
     * Called just before the thread terminates
     */

    public void releaseResources()
    {
        if (m_video_senders != null)
        {
            // Go through and close any videochannels we have
            synchronized (m_video_senders)
            {
                Iterator<StreamID> it = m_video_senders.keySet().iterator();

                while (it != null && it.hasNext())
                {
                    StreamID sid = it.next();

                    if (m_video_senders.containsKey(sid))
                    {
                        Map<ControlID, VideoSender> m = m_video_senders.get(sid);
                        if (m != null)
                        {
                            synchronized (m)
                            {
                                // Get a reference to all the clients for this stream
                                Collection<VideoSender> vsv = m.values();

                                // Now close all the channels associated with this stream
                                for (VideoSender vs : vsv)
                                {
                                    VideoSender v = vs;
                                    v.removeChannels(this);
                                    v.closeSession();
                                }
                            }
                        }

                        // The cluster cache entry for every local stream is removed, even though
                        // the entries stay in m_video_senders.
                        removeFromCache(sid);
                    }
                }
            }
        }

        // No need to hang onto this anymore
        m_error_listener = null;

        // Ensure the selector is closed etc
        super.releaseResources();
    }

    /**
     * Adds a new event to indicate that a readyForRead call was made
     * on the specifed StreamID
     * @param sid The StreamID responsible for the notification.
     */

    public void readyForRead(StreamID sid)
    {
        // Queued so reads run on the selector thread alongside channel events.
        addEvent(new ReadyForReadEvent(sid));
    }

    /**
     * Called by the worker thread to satisfy a request to read from all channels
     * related to the specified stream.
     * @param event A ReadyForReadEvent containing the relevant StreamID
     */

    public void processReadyForRead(ReadyForReadEvent event)
    {
        assert event != null;

        StreamID sid = (StreamID) event.getSource();

        if (m_video_senders.containsKey(sid))
        {
            Map<ControlID, VideoSender> m = m_video_senders.get(sid);

            if (m != null)
            {
                // The inner map lock is held for the whole iteration. reportStreamError does not
                // remove entries, so the iterator stays valid.
                synchronized (m)
                {


                    // Get a reference to all the clients for this stream
                    Collection<VideoSender> vsv = m.values();

                    Iterator<VideoSender> it = vsv.iterator();

                    if (it != null)
                    {
                        while (it.hasNext())
                        {
                            VideoSender vs = it.next();

                            // Only read from senders whose stream is open
                            if (vs.getState() == Session.OK_STATE)
                            {
                                try
                                {
                                    // Attempt to trigger a read
                                    vs.newDataReady();

                                    // Report the sender as inactive once its last active check time exceeds 1000
                                    if (vs.getLastActiveCheckTime() > 1000 && !vs.isActive()) {
                                        ConnectionID controlID = (ConnectionID) vs.getID();
                                        m_sys_log.warn("A VideoSender: " + controlID + " has been found to be inactive");
                                        vs.sendKeepAlive();
                                        m_error_listener.reportStreamInactive(controlID.getStream(), controlID.getClient());
                                    }
                                }
                                catch (IOException e)
                                {
                                    reportStreamError(vs);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @param vs the VideoSender to check for
     * @return true if the sender exists within this session, otherwise false
     **/

    public boolean contains(VideoSender vs)
    {
        return doesStreamExist(((ConnectionID) vs.getID()).getStream(), vs.getOwnerID());
    }

//=================================================================================================================


//=================================================================================================================
//  Event based interface
//=================================================================================================================
    /**
     * Called to force cessation of a videosession
     * @param stream_id The stream to close
     * @param client_id The client the stream relates to
     */

    public void dropConnection(StreamID stream_id, ControlID client_id)
    {
        // Existence is checked here on the calling thread and again when the event is processed,
        // since the sender may be removed in between.
        if (doesStreamExist(stream_id, client_id))
            addEvent(new DropVideoSenderEvent(stream_id, client_id));
    }

    /**
     * Called by other modules when a stream error has occurred. This is normally called
     * by VideoSender objects.
     * @param cid The cid of the VideoSender that has experienced an error.
     */

    public void notifyStreamError(ConnectionID cid)
    {
        // Events are queued only for a sender still present locally; processStreamError checks
        // again.
        if (doesStreamExist(cid.getStream(), cid.getClient()))
            addEvent(new StreamErrorEvent(cid));
    }

    /**
     * Processes a dead connection
     * @param event The StreamErrorEvent that relates to this connection
     */

    public void processStreamError(StreamErrorEvent event)
    {
        // Unlike the other process methods, a null event or id throws instead of returning.
        if (event == null || event.getStream() == null || event.getClient() == null)
            throw new IllegalArgumentException("args were null");

        StreamID sid = event.getStream();
        ControlID cid = event.getClient();

        // First check that the stream exists
        if (!doesStreamExist(sid, cid))
        {
            m_sys_log.warn("Sender received stream error for stream which does not exist: "+sid);
            return;
        }

        // Get the VideoSender for this stream, if one exists
        VideoSender vs = getVideoSender(sid, cid);

        if (vs != null)
        {
            // Don't do anything if this stream source is already in the failed
            // state as only the first instance needs to be handled
            if (vs.getState() != Session.ERROR_STATE)
                reportStreamError(vs);
            else m_sys_log.warn("VideoSender ignoring stream_error event on stream: '" + sid.getName() +
                    "' as state is already error" );
        }
    }


    /**
     * Is there a videosender for the specified stream/client
     * @param sid The StreamID relating to the VideoSender
     * @param cid The ControlID of the client owning the stream
     * @return true if then stream exists, otherwise false
     */
    private boolean doesStreamExist(StreamID sid, ControlID cid)
    {
        if (getVideoSender(sid,cid)!=null) return true;

        return false;
    }

    /**
     * Is there a video sender for the specified stream in the cluster
     * @param id1 The StreamID relating to the VideoSender
     * @param id2 The ControlID of the client owning the stream
     * @return true if then stream exists in the cluster, otherwise false
     */
    private boolean doesStreamExistInCluster(StreamID id1, ControlID id2)
    {
        if (getVideoSenderInCluster(id1,id2)!=null) return true;
        return false;
    }

    /**
     * Feedback messages must be processed by this thread
     * @param event The event object
     */

    public void sendFeedback(FeedbackMessageEvent event)
    {
        addEvent(event);
    }

    /**
     * Processes video sender feedback events, denoting control
     * requests
     * @param event The FeedBackMessageEvent
     */

    public void processFeedbackMessage(FeedbackMessageEvent event)
    {
        if (event == null)
            return;

        // Get the targeted client and stream
        if (!(event.getTarget() instanceof ConnectionID)) return;
        ConnectionID cid = (ConnectionID)event.getTarget();

        Map<ControlID, VideoSender> s = m_video_senders.get(cid.getStream());

        if (s == null)
        {
            m_sys_log.warn("Got a feedback message for a Video Sender on a stream doesn't have any senders: "+cid+", "+
                event.getMessage());
            return;
        }

        // Get the VideoSender targeted by this request
        VideoSender vs = s.get(cid.getClient());

        if (vs == null)
        {
            m_sys_log.warn("Got a feedback message for a Video Sender doesn't exist: "+cid+", "+event.getMessage());
            return;
        }

        // TODO What sort of events do we expect?
        m_sys_log.warn("Got a feedback message of an unknown type for a Video Sender: "+vs+", "+event.getMessage());

    }

    /**
     * Returns a thread-safe copy of the connection data for a specified
     * videosender
     * @param cid The target connection
     * @return The connection data
     */

    public ConnectionData getConnectionData(ConnectionID cid)
    {
        // Returns null when no local sender exists for the stream and client.
        if (cid == null)
            throw new IllegalArgumentException("args were null");

        ConnectionData result = null;

        VideoSender vs = null;

        if (doesStreamExist(cid.getStream(), cid.getClient()))
            vs = getVideoSender(cid.getStream(), cid.getClient());

        if (vs != null)
            result = vs.getConnectionData(m_lookup);

        return result;
    }


    /**
     * Returns a thread-safe copy of the connection data for a specified videosender in the cluster
     *
     * @param cid The target connection
     * @return The connection data
     */

    public ConnectionData getClusterConnectionData(ConnectionID cid) {
        // Reads only the cluster cache, so it can return data for senders held on other nodes. It
        // returns null when no entry exists.
        return getVideoSenderInCluster(cid.getStream(), cid.getClient());
    }

//=================================================================================================================


//=======================================================================================================================================
// Container access methods
//=======================================================================================================================================

    /**
     * Adds the specified videosender to the video_senders map,
     * initialising the relevant sub collection if required.
     * @param sid The StreamID of the stream requiring the VideoSender
     * @param cid The ControlID of the client that requires the VideoSender
     * @param vs the VideoSender
     */

    private void addVideoSender(StreamID sid, ControlID cid, VideoSender vs)
    {
        // Ensure the args are valid
        if (sid == null || cid == null || vs == null)
            return;

        Map<ControlID, VideoSender> s = m_video_senders.get(sid);

        if (s == null)
        {
            // Need to create the subcollection for this stream first
            s = Collections.synchronizedMap(new HashMap<ControlID, VideoSender>());
            m_video_senders.put(sid, s);
        }

        // The per-stream map is put back into the cache through updateCache, so the cluster entry
        // holds this client's connection data. This happens before the sender reaches the local
        // map.
        Map<ControlID, ConnectionData> cacheMap = m_senders_cache.get(sid.toString());
        if (cacheMap == null) {
            cacheMap = new HashMap<>();
        }
        cacheMap.put(cid, vs.getConnectionData(m_lookup));
        updateCache(sid, cacheMap);

        // Add the VideoSender to the collection
        s.put(cid, vs);
    }

    /**
     * Get VideoSender instance for the specified stream/client. Returns
     * null if it does not exist
     * @param sid The StreamID of the stream requiring the VideoSender
     * @param cid The ControlID of the client that requires the VideoSender
     * @return The VideoSender or null if it doesn't exist
     */

    public VideoSender getVideoSender(StreamID sid, ControlID cid)
    {
        Map<ControlID, VideoSender> s;

        // containsKey and get are separate calls, so the null check covers a stream removed
        // between them.
        if (m_video_senders.containsKey(sid))
        {
            s = m_video_senders.get(sid);

            // At this point we have the collection of VideoSenders for this stream
            // meaning we can check if a VideoSender for the specified client id exists
            if (s != null && s.containsKey(cid))
                return s.get(cid);
        }

        return null;
    }

    /**
     * Get the connection data of the VideoSender for the specified stream/client in the cluster. Returns
     * null if it does not exist
     *
     * @param id1 The StreamID of the stream requiring the VideoSender
     * @param id2 The ControlID of the client that requires the VideoSender
     * @return The connection data or null if it doesn't exist
     */

    public ConnectionData getVideoSenderInCluster(StreamID id1, ControlID id2) {
        Map<ControlID, ConnectionData> map;

        if (m_senders_cache.containsKey(id1.toString())) {
            map = m_senders_cache.get(id1.toString());
            if (map != null && map.containsKey(id2)) {
                return map.get(id2);
            }
        }
        return null;
    }

    /**
     * Removes the VideoSender targeted for receipt of data by this
     * object.
     * @param sid The StreamID of the stream targeted for receipt
     * @param cid The ControlID of the client targeted for receipt
     * @return The VideoSender removed, null if it was not found.
     */

    private VideoSender removeVideoSender(StreamID sid, ControlID cid)
    {
        VideoSender result = null;

        Map<ControlID, VideoSender> s;

        if (m_video_senders.containsKey(sid))
        {
            s = m_video_senders.get(sid);

            // At this point we have the collection of VideoSenders for this stream
            // meaning we can check if a VideoSender for the specified client id exists
            if (s != null && s.containsKey(cid))
            {
                // Remove the VideoSender from the collection
                result = s.remove(cid);

                // If the collection is now empty, then remove it as well to avoid
                // leaving a redundant reference in the main collection
                if (s.size() == 0)
                    m_video_senders.remove(sid);

                // The cache entry for this client is cleared only when it was found in the local
                // map.
                removeFromCache(sid, cid);
            }
        }

        return result;
    }

    /**
     * Returns a String denotings state of this object
     * @return The state description
     */

    public String stateToString()
    {
        int c_videos = 0;

        // Counting iterates the key set, so the outer lock must be held.
        synchronized (m_video_senders)
        {
            Iterator<StreamID> it = m_video_senders.keySet().iterator();

            while (it != null && it.hasNext())
            {
                Map<ControlID, VideoSender> m = m_video_senders.get(it.next());
                c_videos += (m != null ? m.size() : 0);
            }
        }

        String result = "  Sender" +
          "\n    Events in queue = "+m_event_queue.size()+
          "\n    Total Video Streams = "+m_video_senders.size()+
          "\n    Total Video Senders = "+c_videos+"\n";

        if (m_video_senders.size() > 0)
        {
            synchronized (m_video_senders)
            {
                // Each stream or channel
                for (StreamID sid : m_video_senders.keySet())
                {
                    result += "    STREAM: "+sid.toString()+"\n";

                    Map<ControlID, VideoSender> m = m_video_senders.get(sid);

                    if (m != null && m.size() > 0)
                    {
                        synchronized (m)
                        {
                            for (ControlID cid : m.keySet())
                            {
                                VideoSender vs = m.get(cid);
                                result += "      VIEWER: "+cid.toString()+" STATE: "+
                                    Session.stateToString(vs.getState())+"\n";
                            }
                        }
                    }

                }
            }
        }

        result += "\n";

        return result;
    }

    /**
     * Returns a boolean denoting whether or not a VS is actively sending
     * data to its client
     * @param cid The ControlID of the VideoSender to check
     * @return true if the VS is active, otherwise false
     */

    public boolean isActive(ConnectionID cid)
    {
        // A ConnectionID missing its stream or client counts as not active.
        if (cid == null || cid.getStream() == null || cid.getClient() == null)
            return false;

        // Get the VS for this stream
        VideoSender vs = getVideoSender(cid.getStream(), cid.getClient());

        // No VS means not active
        if (vs == null)
            return false;

        // Let the VS specify
        return vs.isActive();
    }

    /**
     * Traps a PendingReads request from a session
     * @param s A VideoSender object
     */

    public void dataReady(Session s)
    {
        // Null sessions are ignored; reads happen when the queued event is processed.
        if (s != null)
            addEvent(new PendingReadsEvent(s));
    }

    /**
     * Traps the internal close request from a session and
     * adds a DropVideoSenderEvent to the queue with the relevant
     * ids.
     * @param s The session
     */

    public void requestClose(Session s)
    {
        // Validate the arg
        if (s != null && s instanceof VideoSender)
        {
            // Get the ids related to the session
            ConnectionID cid = (ConnectionID) s.getID();

            // Just trap this as a dropvideosender event
            addEvent(new DropVideoSenderEvent(cid.getStream(), cid.getClient()));
        }
    }

    /**
     * Processes request to check for incoming data on a videosender
     * @param event The PendingReadsEvent
     */

    public void processPendingReads(PendingReadsEvent event)
    {
        // Validate the event
        if (event == null)
            return;

        // We expect the session to be an EVUDPVideoSender
        if (!(event.getSession() instanceof EVUDPVideoSender))
            return;

        // Convert the session
        EVUDPVideoSender vs = (EVUDPVideoSender)event.getSession();

        try
        {
            // Allow the session to process data from its targeted sender(s)
            vs.processPendingReads();
        }
        catch (ReadException e)
        {
            m_sys_log.warn("Sender has picked up ReadException from: " + vs.getID() + " exception:" + e);
            // A failed read is treated like a channel error: channels off, state 3, listener told.
            reportStreamError(vs);
        }
    }

//=================================================================================================================================


    //======================================================================================================================
    // Data Metrics
    //======================================================================================================================
    final AtomicLong m_data_written = new AtomicLong(0l);
    final AtomicLong m_data_read = new AtomicLong(0l);

    /**
     * One counter is shared by every sender. The atomic adds let sessions count bytes while the
     * metric samplers read and reset them.
     */
    private final DataCounter m_video_data_counter = new DataCounter() {
        @Override
        public void dataSent(long count) {
            m_data_written.addAndGet(count);
        }

        @Override
        public void dataReceived(long count) {
            m_data_read.addAndGet(count);
        }
    };
}
