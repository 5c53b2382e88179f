package com.fennoza.server.receiver;

import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.session.VideoReceiver;

/**
 * Signals an attempt to register a new video receiver for a stream that 
 * already has an existing receiver. 
 * 
 * @see Receiver
 */
public class ReceiverAlreadyExistsException extends Exception
{

	private StreamID m_stream;
	private VideoReceiver m_new_vr;
	private VideoReceiver m_old_vr;
	/**
	 * Carries both the new and the existing receiver so a handler can decide which to keep. The
	 * fields are never changed after construction.
	 */
	public ReceiverAlreadyExistsException(StreamID stream, 
	                                      VideoReceiver new_vr,
	                                      VideoReceiver old_vr)
	{
		m_stream = stream;
		m_new_vr = new_vr;
		m_old_vr = old_vr;
	}
	
	public StreamID getStreamID()
	{
	    return m_stream;
	}
	
	public VideoReceiver getNewReceiver()
	{
	    return m_new_vr;
	}

	public VideoReceiver getOldReceiver()
	{
	    return m_old_vr;
	}
	
	/**
	 * A convenience method for debugging
	 * 
     * @see Exception#getMessage()
     */
    @Override
    public String getMessage() 
    {
    	// The message is built on each call from the fields' string forms. A null field prints as
    	// "null".
    	return "Attempted to add a receiver for a stream that already has one: " + m_stream + ", " + m_new_vr + ", " + m_old_vr ;
    }
	
}
