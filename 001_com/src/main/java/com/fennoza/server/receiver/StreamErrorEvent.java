package com.fennoza.server.receiver;

import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;

import java.util.EventObject;

public class StreamErrorEvent extends EventObject
{
	private StreamID m_stream_id ;
	private ControlID m_client_id ;

	/**
	 * Contains a stream ID which is to be flagged as an error StreamID
	 * 
     * @param source the stream in error
     * @param client the client of the stream
     */
    public StreamErrorEvent(StreamID source, ControlID client)
    {
        // The event's source is the stream's name, not the StreamID, so use getStream for the ID.
        // A null source throws here.
        super(source.getName());
        m_stream_id = source;
        m_client_id = client;
    }

    /**
	 * This constructor creates the event from the passed in ConnectionID object. The
	 * event object knows about both the client and the stream with this construction.
	 * 
     * @param source the connection whose stream is in error
     */
    public StreamErrorEvent(ConnectionID source)
    {
        // Takes both the stream and the client from the connection, so a null connection throws.
        this(source.getStream(), source.getClient());
    }

    public StreamID getStream()
	{
		return m_stream_id;
	}
	
    public ControlID getClient()
    {
    	return m_client_id;
    }	
}
