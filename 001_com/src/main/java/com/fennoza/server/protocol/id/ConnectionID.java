package com.fennoza.server.protocol.id;

/**
 *  ID for a connection <br>
 *   Uses the given id for the connection, the string name is the same as the stream ID name
 *  
 * 
 */
//---------------------------------------------------------------
public class ConnectionID extends ID {

	protected StreamID m_stream = null;
	protected ControlID m_client = null;

	//---------------------------------------------------------------
	public ConnectionID(int id, StreamID stream, ControlID client) {
		super();
		// The asserts only fire when assertions are enabled, so the explicit checks below still
		// reject null in normal runs.
		assert (stream != null);
		assert (client != null);
		if (stream == null)
			throw new IllegalArgumentException("stream arg was null");
		if (client == null)
			throw new IllegalArgumentException("client arg was null");
		m_client = client;
		m_stream = stream;
		m_id = id;
		// The connection takes its name from the stream, so every connection to one stream shares
		// the same name.
		m_name = stream.getName();
	}
			
	//---------------------------------------------------------------
	/**
	 * Returns the control ID of the client associated with this connection
	 * @return the control ID of the client
	 */
	public ControlID getClient() {
		return m_client;
	}
		
	//---------------------------------------------------------------
	/**
	 * Returns the Stream ID associated with this connection
	 * @return the stream ID
	 */
	public StreamID getStream() {
		return m_stream;
	}
		
	//---------------------------------------------------------------
	/**
	 * Determines if this connection represents an incoming stream for the client
	 * @return T/F if the stream owner is the client (ie. an incoming stream)
	 */
	public boolean isIncoming() {
		// Requires the stream to have an owner; a stream created without one throws here.
		return m_stream.getOwner().equals(m_client);
	}

	//---------------------------------------------------------------
	/**
	 * Determines if this connection represents an outgoing stream for the client
	 * @return T/F if the stream owner is not the client (ie. an outgoing stream)
	 */
	public boolean isOutgoing() {
		return (!isIncoming());
	}
	
	//---------------------------------------------------------------
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append("ConnectionID client:");
		ret.append(m_client.toString());
		ret.append(" stream:");
		ret.append(m_stream.toString());
		return ret.toString();
	}

	//---------------------------------------------------------------
	@Override
	public boolean equals(Object first) {
		// Equality uses only the client and the stream; the id number and the name are ignored.
		if (first == null)
			return false;
		if (!(first instanceof ConnectionID))
			return false;
		ConnectionID second = (ConnectionID) first;
		if (m_client.equals(second.m_client) && m_stream.equals(second.m_stream))
			return true;
		return false;
	}
	
	//---------------------------------------------------------------
	@Override
	public int hashCode() {
		// The sum stays consistent with equals because both depend only on the client and the
		// stream.
		return m_client.hashCode() + m_stream.hashCode();
	}
		
}
