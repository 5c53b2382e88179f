package com.fennoza.server.security.crypto;

import java.util.EventObject;

/**
 * Fired when a security association times out. The stream name and client ID are carried with the
 * event. Both stay at their defaults (null and -200) when only the source is given.
 */
public class SATimeOutEvent extends EventObject {

    private String m_stream_name =null;

    private int m_client_id =-200;

    /**
     * Constructs a prototypical Event.
     *
     * @param source The object on which the Event initially occurred.
     * @throws IllegalArgumentException if source is null.
     */
    public SATimeOutEvent(Object source) {
        super(source);
    }
    /**
     * SATimeOutEvent constructor
     * @param source
     * @param stream_name
     * @param client_id
     */
    public SATimeOutEvent(Object source,String stream_name,int client_id) {
        this(source);
        this.m_stream_name=stream_name;
        this.m_client_id=client_id;
    }

    /**
     * Get Stream name
     * @return
     */
    public String getStreamName(){
        return m_stream_name;
    }

    /**
     * Get the client ID
     * @return
     */
    public int getClientID(){
        return m_client_id;
    }
}
