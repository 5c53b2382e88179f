package com.fennoza.server.buffer.translator;

import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketSequencer;
import com.fennoza.protocol.Protocol;
import com.fennoza.server.buffer.PacketBuffer;
import com.fennoza.server.protocol.evp.tcp.EVTCPPacker;
import com.fennoza.server.protocol.evp.udp.EVUDPPacker;
import com.fennoza.utils.buffer.BadBufferStateException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class which takes care of translating Packets into
 * the packet type of a destination protocol and handing
 * them to its buffer.
 * 
 *  The src and dest here relative to the translator, not the Packet.
 * 
 * 
 */
public class ProtocolTranslator
{

	public static final int NO_MAXIMUM_PACKET_SIZE = -1;

	/** Parent buffer. */
	private PacketBuffer buffer;
	
	private Packer packer;
	private Protocol protocol_out;

	/**
	 * Construct a ProtocolTranslator which translates into the outgoing
	 * protocol.
	 */
	public ProtocolTranslator(Protocol out, PacketBuffer b)
	{
		assert out != null:"Null protocol.";
		assert b != null:"Null packet buffer.";
		
		//initialize packer instances
		if(m_packers == null)
		{
			// The map is static and filled by the first constructor call; every later translator
			// reuses it.
			m_packers = new HashMap<Protocol, Class<?>>();
			m_packers.put(Protocol.EV_TCP, EVTCPPacker.class);
			m_packers.put(Protocol.EV_UDP, EVUDPPacker.class);
		}
		
		protocol_out = out;
		// Null when the protocol is neither EV_TCP nor EV_UDP, or when the packer could not be
		// created.
		packer = getPackerInstance(out);
		buffer = b; //set parent
		// Registers this translator back on the buffer, so the buffer and its translator refer to
		// each other.
		buffer.setParentTranslator(this);  //register with parent
		
	}

	//Accessor Methods
	public PacketBuffer getBuffer()
	{
		return buffer;
	}

	
	/**
	 * Translate a source packet container into a series of packets
	 * of the destination protocol.
	 */
	public void translate(PacketSequencer seq_out, Packet input) throws InstantiationException, PacketParseException, BadBufferStateException
	{
		ArrayList<Packet> output = packer.pack(seq_out, input);
		// Drains from the front, so packets reach the buffer in the packer's order and the list
		// ends empty.
		while(output.size() > 0)
			buffer.add(output.remove(0));
	}

	/** Mapping of protocols to packer classes */
	private static HashMap<Protocol, Class<?>> m_packers;
	/**
	 * Return the default packer instance for the given protocol.
	 */
	private static Packer getPackerInstance(Protocol proto)
	{
		Class<?> klass;
		Packer result = null;
		if((klass = m_packers.get(proto)) != null)
		{
			try
			{
				// Needs a public no-argument constructor; any failure is only logged, and null is
				// returned.
				result = (Packer)klass.newInstance();
			} catch (Exception e) {
				Slf4jLoggerManager.getSystemLogger().warn("Got an exception creating packer for protocol: "+ proto + ", " + e.getMessage());
			} //catch
		} //if
		return result;
	}//getPackerInstance
	
	public Protocol getDestProtocol(){
		return protocol_out;
	}
	
	public void reset(){
		buffer.reset();
	}

}
