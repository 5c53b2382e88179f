package com.fennoza.server.sender;

import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.session.FeedbackMessageEvent;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.VideoSender;
import com.fennoza.utils.events.CheckAliveEvent;

/**
 * Object implements this interface to offer a public facility
 * for other modules to manage the interaction with it gives
 * us the ability to separate out the Sender into an interface
 */

public interface SenderInterface
{
    /**
     * Notifies this object that a stream exception has
     * occurred
     * @param cid The ConnectionID of the exception
     */

    void notifyStreamError(ConnectionID cid);

    /**
     * Creates a new VS and initiates transmission to a client
     * @param s The new VideoSender
     */

    void newVideoSender(Session s);

    /**
     * Removes the transmission session from the Controller
     * @param sid The StreamID of the stream to drop
     * @param cid The ControlID of the client the stream belongs to.
     */

    void dropConnection(StreamID sid, ControlID cid);

    /**
     * Notify this object that feedback messages are required
     * by its video senders
     * @param event A FeedbackMessageEvent to determine the recipient
     */

    void sendFeedback(FeedbackMessageEvent event);

    /**
     * Returns the ConnectionData object describing the specified connection
     * @return A clone of the internal data
     */

    ConnectionData getConnectionData(ConnectionID connectionID);

    /**
     * Looks up connection data in the cluster-wide cache rather than among local senders. Returns
     * null when the stream and client have no entry.
     */
    ConnectionData getClusterConnectionData(ConnectionID connectionID);

    /**
     * Performs a keep alive check
     * @param event A CheckAliveEvent
     */

    void isAlive(CheckAliveEvent event);

    /**
     * Returns a String Denoting the status of a session
     * @return A String denoting the object
     */

    String stateToString();

    /**
     * Returns true if the VideoSender identified by the specified
     * ConnectionId is sending.
     * @param cid The ConnectionID
     * @return False if not sending, otherwise true
     */

    boolean isActive(ConnectionID cid);

    /**
     * Returns the local sender for the stream and client pair, or null when none exists on this
     * node.
     */
    VideoSender getVideoSender(StreamID streamID, ControlID controlID);
}
