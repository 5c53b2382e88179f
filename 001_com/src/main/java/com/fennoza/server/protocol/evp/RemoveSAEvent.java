/*
 * Event carrying an old SA value and, when the four-argument constructor is used, a stream name
 * and a client ID.
 */
package com.fennoza.server.protocol.evp;

import java.util.EventObject;

public class RemoveSAEvent extends EventObject {
    private String m_stream_name = null;
    /**
     * Client ID stays -200 and stream name stays null when the two-argument constructor is used.
     */
    private int m_client_id = -200;
    private int m_old_sa = -200;

    public RemoveSAEvent(Object obj, int oldSA) {
        super(obj);
        m_old_sa = oldSA;
    }

    public RemoveSAEvent(Object obj, String streamName, int clientID, int oldSA) {
        this(obj, oldSA);
        m_stream_name = streamName;
        m_client_id = clientID;
    }

    public String getStreamName() {
        return (m_stream_name);
    }

    public int getClientID() {
        return (m_client_id);
    }

    public int getOldSA() {
        return (m_old_sa);
    }
}
