/*
 * Keeps, per stream, one packet buffer per protocol, one of which is the root that receives
 * traffic and holds translators forwarding to the other buffers. getBuffer adds a non-root buffer
 * under the current root. getRootBuffer moves the root role to the requested protocol and rehangs
 * the translators, and discardBuffer removes a buffer and promotes a child if the root goes. All
 * state is static and the public lookups lock on the buffer map, so createBuffer relies on its
 * caller holding that lock.
 */
package com.fennoza.server.buffer;

import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.server.buffer.translator.ProtocolTranslator;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Used to store all {@link PacketBuffer}
 * 
 */
public class BufferManager {

	/**
	 * Maps stream id to protocol to buffer; an empty inner map is treated like a missing stream.
	 */
	private static HashMap<StreamID, HashMap<Protocol,PacketBuffer>> buffers = new HashMap<>();

	private static LaggersKickedListener laggers_kicked_listener = null;

	private BufferManager(){
	}

	public static PacketBuffer getRootBuffer(Protocol protocol, StreamID stream_id) {
		// The configured size must be a decimal integer, otherwise parseInt throws
		// NumberFormatException.
		int size = Integer.parseInt(Configuration.getProperty("packet_buffer_size"));
		
		return getRootBuffer(size, protocol, stream_id);
	}
	
	/**
	 * root buffer
	 * All traffics must pass throw root buffer. 
	 */
	public static PacketBuffer getRootBuffer(int capacity, Protocol protocol, StreamID stream_id) {
		synchronized (buffers) {
			HashMap<Protocol,PacketBuffer> stream_based_buffers = buffers.get(stream_id);
			if((null == stream_based_buffers) || (0 == stream_based_buffers.size())){
				return createBuffer(capacity, protocol, stream_id);
			}
			PacketBuffer buffer = stream_based_buffers.get(protocol);
			// Example: root A translates to B, and D is requested. D is created, takes A's
			// translator to B and gains one to A, and A stops being root.
			if(null == buffer){
				PacketBuffer old_root = null;
				for(Protocol prot : stream_based_buffers.keySet()){
					PacketBuffer temp = stream_based_buffers.get(prot);
					if(temp.isRoot()){
						old_root = temp;
						break;
					}
				}
				PacketBuffer new_root = createBuffer(capacity, protocol, stream_id);
				assert (null != old_root);
				
				// move the translation chain of the old root buffer to the new root buffer
				for(Iterator<ProtocolTranslator> iterator = old_root.children(); iterator.hasNext();){
					ProtocolTranslator protocol_translator = iterator.next();
					new_root.addProtocolTranslator(protocol_translator);
					iterator.remove();
				}
				
				old_root.setRoot(false);
				new_root.addProtocolTranslator(new ProtocolTranslator(old_root.getProtocol(), old_root));
				new_root.setRoot(true);
				return new_root;
			}else{
				// Example: root A translates to B and C, and C is requested. Every translator
				// leaves A, C keeps only the one to B plus a new one to A, and C becomes root.
				if(!buffer.isRoot()){
					PacketBuffer old_root = null;
					PacketBuffer leaf_buffer = buffer;
					
					for(Iterator protocols = stream_based_buffers.keySet().iterator(); protocols.hasNext();){
						PacketBuffer temp = stream_based_buffers.get(protocols.next());
						if(temp.isRoot()){
							old_root = temp;
							break;
						}
					}
					assert (null != old_root);
					
					// move the translation chain of a current leaf buffer to a new leaf buffer
					for(Iterator<ProtocolTranslator> iterator = old_root.children(); iterator.hasNext();){
						ProtocolTranslator protocol_translator = iterator.next();
						PacketBuffer leaf = protocol_translator.getBuffer();
						// Skips the translator that points at the buffer being promoted, so it
						// never translates to itself.
						if (leaf != leaf_buffer) {
							leaf_buffer.addProtocolTranslator(protocol_translator);
						}
						iterator.remove();
					}
					
					old_root.setRoot(false);
					leaf_buffer.addProtocolTranslator(new ProtocolTranslator(old_root.getProtocol(), old_root));
					leaf_buffer.setRoot(true);

					return leaf_buffer;
				}
				return buffer;
			}
		}
	}

	private static PacketBuffer createBuffer(int capacity, Protocol protocol, StreamID stream_id) {
		try{
			HashMap<Protocol,PacketBuffer> stream_based_buffers = buffers.get(stream_id);
			if(null == stream_based_buffers){
				stream_based_buffers = new HashMap<>();
			}

			PacketBuffer buffer = stream_based_buffers.get(protocol);
			// A duplicate protocol on the same stream is reported as a checked
			// InstantiationException, which is rethrown through sneakyThrow without being
			// declared.
			if(null != buffer){
				throw new InstantiationException("Buffer with stream_id "+stream_id+" and protocol "+protocol+" already exists");
			}

			buffer = new PacketBuffer(capacity);
			// New buffers start as root, and callers adding a leaf reset this flag afterwards.
			buffer.setRoot(true);
			buffer.setStreamId(stream_id);
			buffer.setProtocol(protocol);
			// The listener is read at creation, so a later setLaggersKickedListener call does not
			// reach existing buffers.
			buffer.setLaggersKickedListener(laggers_kicked_listener);

			stream_based_buffers.put(protocol, buffer);
			buffers.put(stream_id, stream_based_buffers);
			return buffer;
		}catch(Throwable t){
			throw sneakyThrow(t);
		}
	}

	public static PacketBuffer getBuffer(Protocol protocol, StreamID stream_id) {
		synchronized (buffers) {
			HashMap<Protocol,PacketBuffer> stream_based_buffers = buffers.get(stream_id);
			if((null == stream_based_buffers) || (0 == stream_based_buffers.size())){
				return createBuffer(protocol, stream_id);
			}
			PacketBuffer buffer = stream_based_buffers.get(protocol);
			if(null == buffer){
				Protocol old_protocol = null;
				PacketBuffer old_root = null;
				for(Iterator protocols = stream_based_buffers.keySet().iterator(); protocols.hasNext();){
					old_protocol = (Protocol)protocols.next();
					PacketBuffer temp = stream_based_buffers.get(old_protocol);
					if(temp.isRoot()){
						old_root = temp;
						break;
					}
				}
				assert(null != old_root);
				Slf4jLoggerManager.getSystemLogger().info("Creating "+old_protocol+" --> "+protocol+" translation chain for "+stream_id.getIDNumber());
				// The leaf copies the root's capacity rather than the configured size.
				buffer = createBuffer(old_root.capacity(), protocol, stream_id);
				buffer.setRoot(false);
				// The root forwards to the new leaf through a translator tagged with the leaf's
				// protocol.
				old_root.addProtocolTranslator(new ProtocolTranslator(protocol, buffer));
				Slf4jLoggerManager.getSystemLogger().info("Successfully created "+old_protocol+" --> "+protocol+" translation chain for "+stream_id.getIDNumber());
			}
			return buffer;
		}
	}

	public static void discardBuffer(PacketBuffer buffer) {
		synchronized(buffers){
			StreamID stream_id = buffer.getStreamID();
			Protocol protocol = buffer.getProtocol();
			assert null != stream_id : "Stream id is null";
			assert null != protocol : "Protocol is null";
			// For a non-root buffer, its translator is detached from the root and the buffer is
			// dropped; a stream without a root is an illegal state.
			if(!buffer.isRoot()){	
				HashMap<Protocol,PacketBuffer> stream_based_buffers = buffers.get(stream_id);
				PacketBuffer root_buffer = null;
				for(PacketBuffer temp : stream_based_buffers.values()){
					if(temp.isRoot()){
						root_buffer = temp;
						break;
					}
				}
				if(root_buffer == null){
					throw new IllegalStateException(stream_id+": no root buffer!!!");
				}
				for(Iterator<ProtocolTranslator> i = root_buffer.children(); i.hasNext();){
					ProtocolTranslator pt = i.next();
					if(pt.getBuffer() == buffer){
						root_buffer.removeProtocolTranslator(pt);
						break;
					}
				}
				stream_based_buffers.remove(protocol);
			}else if (buffer.getChildCount() != 0) {
				HashMap<Protocol,PacketBuffer> stream_based_buffers = buffers.get(stream_id);
				Iterator<ProtocolTranslator> children = buffer.children();
				assert children.hasNext();
				PacketBuffer new_root = stream_based_buffers.get(children.next().getDestProtocol());
				children.remove();
				new_root.setRoot(true);
				while(children.hasNext()){
					new_root.addProtocolTranslator(children.next());
				}
				stream_based_buffers.remove(protocol);
			}else{
				// A root with no translators takes the whole stream entry with it, including any
				// buffers still in that map.
				discardBuffersForStream(stream_id);
			}
		}
	}

	private static void discardBuffersForStream(StreamID stream_id) {
		buffers.remove(stream_id);
	}

	public static void clear() {
		buffers.clear();
	}

	private static PacketBuffer createBuffer(Protocol protocol, StreamID stream_id) {
		int size = Integer.parseInt(Configuration.getProperty("packet_buffer_size"));
		return createBuffer(size, protocol, stream_id);
	}

	public static void setLaggersKickedListener(LaggersKickedListener laggers_kicked_listener) {
		BufferManager.laggers_kicked_listener = laggers_kicked_listener;
	}

	/**
	 * Rethrows the given throwable unchanged, even if it is a checked exception.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked throwable escape as if it were unchecked. Callers
		// write throw sneakyThrow(t) so the compiler sees that path end.
		throw (T) thrown;
	}
}
