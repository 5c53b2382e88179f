package com.fennoza.server.connector;

import com.fennoza.protocol.Protocol;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.session.Session.Type;
import com.fennoza.server.session.SessionToken;
import com.fennoza.utils.events.CheckAliveEvent;

/**
 * In Connector, allowConnection and connectionCompleted only queue work for the connector thread,
 * while cancelConnection acts on the caller's thread.
 */
public interface ConnectorInterface {

    /**
     * Determines if a connection from the given type of stream should be allowed
     * on the given protocol.
     *
     * @param id the identifier of the stream who wishes to connect.
     * @param type the type of the stream who wishes to connect.
     * @param prot the protocol stream requests a connection on.
     *
     * @return a non null SessionToken if connection allowed, null otherwise.
     */
    public SessionToken allowConnection(StreamID id,
            Type type,
            Protocol prot, ControlID cid);

    /**
     * Checks to see if a particular protocol is know or supported by the server.
     *
     * @param prot the protocol to check.
     *
     * @return true if it is supported, false otherwise.
     */
    public boolean isSupportedProtocol(Protocol prot);

    /**
     * Inform the connector that this connection attempt is no longer valid.
     *
     * @param token the token corresponding to the connection attempt.
     *
     */
    public void cancelConnection(SessionToken token);

    /**
     * This informs the Connector that the setup procedure is complete and that
     * it can authenticate the connection as a valid client.
     *
     * @param token
     */
    public void connectionCompleted(SessionToken token);

    public void isAlive(CheckAliveEvent event);

    /**
     * Connector's version reports the event queue length, then each manager's state in
     * registration order.
     */
    public String stateToString();
}
