package com.fennoza.server.receiver;

import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.VideoReceiver;
import com.fennoza.utils.events.CheckAliveEvent;

/**
 * Receiver implements this. In Receiver, newVideoReceiver, dropConnection and notifyStreamError do
 * not change the receivers table directly; they queue events that are processed later. The lookup
 * methods read the table at once, so a stream can still be found here after its drop has been
 * requested. getConnectionData returns live data from a held receiver. getClusterConnectionData
 * reads only the cache. A null ID gives null from both getters and false from isActive.
 */
public interface ReceiverInterface
{

	/**
	 * This method allows the Receiver to be notified of a stream that is in 
	 * error, and add to the local event queue
	 * 
     * @param conn_id the connection whose stream is in error
     * 
     * @see StreamErrorEvent
     */
    void notifyStreamError(ConnectionID conn_id);

    /**
	 * Notifies the Receiver that there is a new Video Receiver open for data 
	 * being sent to this server. 
	 *
	 * @param the_receiver the Session object which describes the new video 
	 * 		receiver session.
     */
    void newVideoReceiver(Session the_receiver);

    /**
	 * Method used for dropping a connection to the Receiver. 
	 * 
     * @param stream_id the stream to drop
     * @param owner the control claiming ownership of the stream
     */
    void dropConnection(StreamID stream_id, ControlID owner);

    /**
	 * This method deals with the retrieval of any ConnectionData objects that are 
	 * determined to be handled by this server.
	 * 
     * @param id The StreamID to obtain the connection data object for.
     * 
     * @return The connection data object for the stream or null if it is not found by
     *         this object.
     */
    ConnectionData getConnectionData(StreamID id);

    /**
	 * This method determines whether the cluster cache can provide a 
	 * ConnectionData object for the stream.
	 * 
     * @param id The StreamID to obtain the connection data object for.
     * 
     * @return The connection data object for the stream or null if it is not found by
     *         this object.
     */
    ConnectionData getClusterConnectionData(StreamID id);

    /**
	 * This method updates the streaming parameters of a stream that we handle.
	 * 
     * @param id The StreamID of the stream to update
     */
    void updateStreamingParams(StreamID id);

    /**
	 * This method is called when a {@link CheckAliveEvent} is processed.
	 * 
	 * @param event the check alive event being processed.
     */
    void isAlive(CheckAliveEvent event);
    
    /**
	 * This method returns some debugging information about the receiver in a 
	 * string that can be printed to log files.
     */
    String stateToString();

    /**
	 * This method checks to see that the given stream id is still active
     * @param id the stream to check
     * @return true if active
     */
    boolean isActive(StreamID id);
    
	/**
	 * This method obtains a given video receiver handled by the Receiver. We 
	 * use the stream ID to get the video receiver - only video receiver items 
	 * are searched for. If there is not a video receiver with this stream ID 
	 * then returns null.
	 * 
	 * @param stream The StreamID of the video receiver
	 * @return The VideoReceiver object which handles this stream
	 */
	VideoReceiver getVideoReceiver(StreamID stream);

}
