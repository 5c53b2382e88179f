/*
 * Wraps a Channel so that XML messages, responses and events can be exchanged over it from a
 * selector loop. The send calls only queue items, in insertion order. doWrite turns each queued
 * item into text, compresses it if a codec is set, and hands the bytes to the channel. For each
 * sent message it also stores the listener waiting for the reply. doRead takes bytes from the
 * channel, decompresses and parses them, then passes every finished unit to the event, message or
 * response listener, matching each response to the listener stored when its message was sent. Both
 * directions can be appended to a per-session transaction log and update the activity timestamps.
 */
package com.fennoza.protocol.control;

import com.fennoza.protocol.Channel;
import com.fennoza.protocol.DataCounter;
import com.fennoza.protocol.DummyDataCounter;
import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.tcp.TCPChannel;
import com.fennoza.protocol.udp.RUDPChannel;
import com.fennoza.protocol.udp.UDPChannel;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.protocol.xml.compression.CompressFactory;
import com.fennoza.protocol.xml.compression.XMLCompress;
import com.fennoza.protocol.xml.compression.XMLDecompress;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.Selectable;
import com.fennoza.utils.selector.SelectorInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectableChannel;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class Control implements Selectable
{
	public static final int UNKNOWN_ROLE = 0;
	public static final int SERVER_ROLE  = 1;
	public static final int ENCODER_ROLE = 2;
	public static final int MANAGER_ROLE = 3;
	public static final int VIEWER_ROLE  = 4;
	public static final int DECODER_ROLE = 5;
	public static final int WEB_API_ROLE = 6;
	public static final int MONITOR_ROLE = 7;
	
	/**
	 * The underlying transport; every read, write and most getters delegate to it.
	 */
	protected Channel m_channel = null;
	
	protected MessageListener m_msg_listener = null;
	protected ResponseListener m_rsp_listener = null;
	protected EventListener m_event_listener = null;
	
	/**
	 * Listeners for messages already written, keyed "command-to-from"; a second send of the same
	 * command to the same peer replaces the earlier listener before its reply arrives.
	 */
	protected Map<String, ResponseListener> m_sent_msgs;
    /**
     * Outgoing messages, responses and events, each mapped to the listener for its reply (null for
     * responses and events); the LinkedHashMap keeps send order, and queueing an equal item again
     * replaces its listener instead of adding a second entry.
     */
    protected Map<Object,ResponseListener> m_unsent_items;
	protected XMLProcessor m_xml_processor;
	
	protected String m_compression = null;
	protected XMLCompress m_xml_compress = null;
	protected XMLDecompress m_xml_decompress = null;
	
	/**
	 * Reused by every read, so its size caps how many bytes one doRead takes from the channel.
	 */
	protected byte[] m_read_buffer = null;
	
	protected long m_last_read;
	protected long m_last_write;
	
	protected Logger m_sys_log;
	
	/**
	 * Volatile, so the true value written by doRead is visible to other threads that check it.
	 */
	protected volatile boolean m_data_passed_through = true;
	
	/**
	 * Null turns recording off; setSessionName sets it, and record clears it after a failed write.
	 */
	protected File m_transaction_file = null;
	
	protected int m_send_bandwidth_limit = -1;
	protected long m_bw_timer = 0;
	protected int m_bytes_sent = 0;
	protected int m_current_send_bandwidth = 0;
	
	private String m_session_name = null;
	private String m_role = null;
	/**
	 * Passed unchanged to every listener call made by doRead.
	 */
	private int m_message_callback_id;
	
	private DataListener m_data_listener = null;
	
	/**
	 * Read from the LOG_XML system property when the object is built; when true, whole XML texts
	 * are logged at info level.
	 */
	private boolean m_log_xml = Boolean.parseBoolean(System.getProperty("LOG_XML"));
	
	private DataCounter m_data_counter = new DummyDataCounter();
	
	/**
	 * The buffer size comes from the max_tcp_data_buffer_size setting; Integer.parseInt throws
	 * NumberFormatException when it is absent or not a number, so construction fails.
	 */
	public Control(Channel channel)
	{
		//Set up channel
		m_channel = channel;
	
		m_sys_log = Slf4jLoggerManager.getSystemLogger();
		
		// Synchronized because send calls may queue items while doWrite drains the map; doWrite
		// also locks this map while it iterates.
		m_unsent_items = Collections.synchronizedMap(new LinkedHashMap<Object,ResponseListener>());
		m_sent_msgs = Collections.synchronizedMap(new LinkedHashMap<String,ResponseListener>());
		m_xml_processor = new XMLProcessor();
				
		//set up fields from configuration
		int size = Integer.parseInt(Configuration.getProperty("max_tcp_data_buffer_size"));
		m_read_buffer = new byte[size];
		
		// All three timers start at creation, so idle checks measure from when this object was
		// built, not from epoch zero.
		m_bw_timer = m_last_write = m_last_read = System.currentTimeMillis();
		
		m_sys_log.debug("Created new Control object");
	}
	
	public void setMessageListener(MessageListener m) {
		m_msg_listener = m;
	}
	
	public void setReponseListener(ResponseListener r) {
		m_rsp_listener = r;
	}
	
	public void setEventListener(EventListener e) {
		m_event_listener = e;
	}
	
	public void setMesageCallbackID(int id) {
		m_message_callback_id = id;
	}
	
	public void setDataListener(DataListener dl) {
		m_data_listener = dl;
	}
	
	public void setDataCounter(DataCounter data_counter) {
		m_data_counter = data_counter;
	}
	
	/**
	 * A null session is ignored and keeps any earlier name and log file. The path is dir + session
	 * + ".log" with no separator added, so a configured dir needs its own trailing slash: dir
	 * "logs" and session "s1" give "logss1.log".
	 */
	public void setSessionName(String session) {
		if(session != null)
		{
			m_session_name = session;
			String log_transactions = Configuration.getProperty("log_transactions");
			if(log_transactions != null && log_transactions.equalsIgnoreCase("true"))
			{
				String dir = Configuration.getProperty("transactions_log_dir");
				if(dir == null) {
					dir = "transactions/";
				}
				
				m_transaction_file = new File(dir + session + ".log");
			}
		}
	}
	
	public void setRole(String role) {
		m_role = role;
	}
	
	/**
	 * Both codecs come from CompressFactory for the same name, so reads and writes use one scheme;
	 * null turns compression off in both directions.
	 */
	public void setCompression(String compression) {
		if(compression != null) {
			m_compression = compression;
			m_xml_compress = CompressFactory.getCompress(compression);
			m_xml_decompress = CompressFactory.getDecompress(compression);
		}
		else {
			m_xml_compress = null;
			m_xml_decompress = null;
		}
	}
	
	public String getCompression() {
		return m_compression;
	}
	
	public boolean sendMessage(Message m) {
		return sendMessage(m, m_rsp_listener);
	}
	
	/**
	 * Only queues the message; nothing reaches the channel until doWrite runs. A null r is
	 * allowed, and the reply then goes to m_rsp_listener. Returns false only for a null message
	 * when assertions are off.
	 */
	public boolean sendMessage(Message m, ResponseListener r) {
		assert(m != null);
		if(m == null) {
			return false;
		}
		m_sys_log.debug("Sending message '" + m.getCommandName() + "' from " + m.getFrom() + " to " + m.getTo() + " on Control channel");
		
		m_unsent_items.put(m, r);
		
		return true;
	}
	
	public boolean sendResponse(Response r) {
		assert(r != null);
		if(r == null) {
			return false;	
		}
		m_sys_log.debug("Sending response '" + r.getCommandName() + "' from " + r.getFrom() + " to " + r.getTo() + " on Control channel");
		// Responses and events expect no reply, so they are queued with a null listener.
		m_unsent_items.put(r, null);
		
		return true;
	}
	
	public boolean sendEvent(EventWrapper event) {
		assert(event != null);
		if(event == null) {
			return false;
		}
		
		m_sys_log.debug("Sending event " + event.getCommandName() + " on Control channel");
		m_unsent_items.put(event, null);
		
		return true;
	}
	
	/**
	 * Returns false without parsing when the channel is, or becomes, disconnected, or when its own
	 * read step fails. Otherwise it reads up to one buffer of bytes and then drains every unit the
	 * processor has finished. That drain also runs when the read returned no bytes, so units
	 * completed by earlier reads are still delivered.
	 */
	@Override
	public boolean doRead(Object attach) throws IOException {
		//If the channel isn't connected don't try to read
		if(m_channel.isConnected() == false) {
			return false;
		}
		
		//Make sure the channel was able to finish it's end of the doRead
		if(m_channel.doRead(attach) == false) {
			return false;
		}
		
		//Don't do anything else if the underlying channel did it's read chores
		//and now is disconnected.
		if(m_channel.isConnected() == false) {
			return false;
		}
		// Set before readBytes, so a read that returns zero bytes still counts as read activity.
		m_last_read = System.currentTimeMillis();
		int read = m_channel.readBytes(m_read_buffer);
		m_sys_log.debug("Read " + read + " bytes on control channel");
		
		if(read > 0) {
			if(m_data_listener != null) {
				m_data_listener.dataRead(read);
			}
			String xml = null;
			if(m_xml_decompress != null)
			{
				try {
					xml = m_xml_decompress.decompressXML(m_read_buffer, 0, read);
					
					if(xml == null)
					{
						m_sys_log.warn("Failed to decompress xml");
					}
				} catch(ParseException pe) {
					// A decompression parse error is raised as IOException, which the caller
					// handles like a broken link.
					throw new IOException("Failed to decompress XML, resetting link: " + pe.getMessage());
				}
			}
			else {
				// Only for the log below; the processor decodes the bytes itself, keeping a
				// character cut at the end of this read for the next one.
				xml = new String(m_read_buffer, 0, read);
			}
			
			if(m_log_xml) {
				m_sys_log.info("read XML:\n" + xml);
			}
			
			//set last read
			m_last_read = System.currentTimeMillis();
			//set data flow
			m_data_passed_through = true;
			try {
				// With compression the decompressed text is parsed; without it the raw bytes go
				// straight to the processor.
				if(m_xml_decompress != null)
					m_xml_processor.parseString(xml);
				else
					m_xml_processor.parseBytes(m_read_buffer, 0, read);
			} catch (ParseException e) {
				m_sys_log.warn("Control.doRead exception caught " + e);
				// Malformed XML is turned into IOException, so the caller handles it the same way
				// as a socket error.
				throw new IOException(e.getMessage());
			}
		}
		
		ProtocolUnit unit = null;
		while((unit = m_xml_processor.getNext()) != null) {
			
			if(unit instanceof EventWrapper) {
				EventWrapper e = (EventWrapper)unit;
				m_sys_log.debug("Control.doRead handling event: " + e.getCommandName());
				record(e.createEventString(), false);
				// The empty sender is filled with the session name after record, so the log shows
				// the text as received, and before the listener sees it.
				fixFrom(e::getFrom, e::setFrom);
				if(m_event_listener != null) {
					m_event_listener.handleEvent(e, m_message_callback_id);
				}
				
			}

			else if(unit instanceof Message) {
				Message m = (Message)unit;
				m_sys_log.debug("Control.doRead handling message: " + m.getCommandName());
				record(m.createMessage(), false);
				fixFrom(m::getFrom, m::setFrom);
				if(m_msg_listener != null) {
					m_msg_listener.handleMessage(m, m_message_callback_id);
				}
			}
			
			else if(unit instanceof Response) {
				Response r = (Response)unit;
				m_sys_log.debug("Control.doRead handling respnse: " + r.getCommandName());
				record(r.createResponse(), false);
				// Built as command-from-to, the reverse of the command-to-from key that doWrite
				// stores. A message "ping" from A to B is stored as "ping-B-A", and B's reply,
				// from B to A, builds "ping-B-A" too.
				String key = r.getCommandName() + "-" + r.getFrom() + "-" + r.getTo();
				ResponseListener l = null;
				// Removing the entry means each stored listener fires once; an unmatched response,
				// or one whose stored listener is null, goes to m_rsp_listener.
				if(m_sent_msgs.containsKey(key)) {
					l = m_sent_msgs.remove(key);
				}
				
				if(l == null) {
					l = m_rsp_listener;
				}
				
				// Called after the key is built, so matching uses the sender exactly as received.
				fixFrom(r::getFrom, r::setFrom);
				if(l != null) {
					l.handleResponse(r, m_message_callback_id);
				}
				
			}
		}
		
		return true;
	}
	
	/**
	 * Only an empty sender is replaced; the getter must not return null, since isEmpty is called
	 * on its result.
	 */
	private void fixFrom(Supplier<String> from_getter, Consumer<String> from_setter) {
		if(from_getter.get().isEmpty()) {
			from_setter.accept(m_session_name);
		}
	}
	
	public long getLastReadTime() {
		// An RUDPChannel keeps its own read time, which is used instead of the one doRead sets.
		if(m_channel instanceof RUDPChannel) {
			return ((RUDPChannel)m_channel).getLastRead();
		}
		return m_last_read;
	}
	
	public long getLastSendTime() {
		return m_last_write;
	}
	
	public long getLastActivityTime() {
		return Math.max(m_last_read, m_last_write);
	}
	
	public void resetTimers() {
		m_last_read = m_last_write = System.currentTimeMillis();
	}
	
	/**
	 * Drains the whole queue while holding the map lock, then lets the channel flush. m_last_write
	 * is updated only when the channel's doWrite returns true. If sendString throws, the current
	 * item and all later ones stay queued for the next call, because it.remove is not reached.
	 */
	@Override
	public boolean doWrite(Object attach) throws IOException {
		assert (m_channel.isConnected()); 
		
		if(m_channel.isConnected() == false) {
			return false;
		}
		
		// Checked before locking, so an empty queue skips the lock.
		if(m_unsent_items.isEmpty() == false) {
			synchronized(m_unsent_items) {
				Iterator<Object> it = m_unsent_items.keySet().iterator();
				while(it.hasNext()) {
					Object obj = it.next();
				
					if(obj instanceof Message) {
						Message m = (Message)obj;
						String msg_str = m.createMessage();
						if(m_log_xml) {
		                    m_sys_log.info("Sending message:\n" + msg_str);
		                }
						sendString(msg_str);
						String key = m.getCommandName() + "-" + m.getTo() + "-" + m.getFrom();
						// The stored listener may be null; doRead then uses m_rsp_listener for the
						// reply.
						m_sent_msgs.put(key, m_unsent_items.get(m));
						record(msg_str, true);
				
					}
					else if(obj instanceof Response) {
						Response r = (Response)obj;
						String rsp_str = r.createResponse();
						// A null response string is only logged, but the item is still removed
						// below, so it is never retried.
						if(rsp_str == null) {
							m_sys_log.warn("Response generated a null response string.");
						}
						else {
							if(m_log_xml) {
			                    m_sys_log.info("Sending response:\n" + rsp_str);
			                }
							sendString(rsp_str);
							record(rsp_str, true);
						}
			
					}
					else if(obj instanceof EventWrapper) {
						EventWrapper e = (EventWrapper) obj;
						String evn_str = e.createEventString();
						if(m_log_xml) {
		                    m_sys_log.info("Sending event:\n" + evn_str);
		                }
						sendString(evn_str);
						record(evn_str, true);
					}
					// Removing through the iterator is what allows entries to be deleted during
					// the loop over the synchronized map.
					it.remove();
				}
			}
		}
		
		if(m_channel.doWrite(attach) == true) {
			m_last_write = System.currentTimeMillis();
			return true;
		}
		else {
			return false;
		}
		
	}
	
	/**
	 * Writes directly to the channel without queueing. Without a codec the text is encoded in the
	 * platform default charset. If compression returns null, nothing is sent and nothing is
	 * counted. The data listener is given the byte count after compression.
	 */
	public void sendString(String str) throws IOException
	{
		if(str == null)
		{
			m_sys_log.warn("Attempting to send a null string on Control Channel");
			return;	
		}

		byte[] bytes = null;
		if(m_xml_compress != null)
		{
			bytes = m_xml_compress.compressXML(str);
		}
		else
		{
			bytes = str.getBytes();
		}
		//Make sure we have something to send
		if(bytes != null)
		{	
			if(m_data_listener != null) {
				m_data_listener.dataSent(bytes.length);
			}
			m_channel.sendBytes(bytes);
		}
	}
	
	
	/**
	 * Case-insensitive: "Server" gives SERVER_ROLE (1). Throws for null and for any other name;
	 * UNKNOWN_ROLE has no name that maps to it.
	 */
	public static int stringToRole(String role) {
		if(role == null) {
			throw new IllegalArgumentException("Role was null");
		}
		
		role = role.toLowerCase();
		
		if(role.equals("encoder"))
			return ENCODER_ROLE;		
		else if (role.equals("server"))
			return SERVER_ROLE;
		else if(role.equals("viewer"))
			return VIEWER_ROLE;
		else if(role.equals("monitor"))
			return MONITOR_ROLE;
		else if (role.equals("decoder"))
			return DECODER_ROLE;
		else if (role.equals("web_api"))
			return WEB_API_ROLE;
		else if (role.equals("manager"))
			return MANAGER_ROLE;
		
		throw new IllegalArgumentException("Uknown role: " + role);
	}
	
	/**
	 * The inverse of stringToRole; UNKNOWN_ROLE (0) and any number outside 1 to 7 throw.
	 */
	public static String roleToString(int role) {

		switch(role) {
			case SERVER_ROLE:
				return "server";
			case ENCODER_ROLE:
				return "encoder";
			case VIEWER_ROLE:
				return "viewer";
			case MONITOR_ROLE:
				return "monitor";
			case DECODER_ROLE:
				return "decoder";
			case WEB_API_ROLE:
				return "web_api";
			case MANAGER_ROLE:
				return "manager";
			default:
				throw new IllegalArgumentException("Uknown role: " + role);
		}
	}
	
	/**
	 * Accepts the same seven names as stringToRole but returns false instead of throwing, so the
	 * two lists must be changed together.
	 */
	public static boolean isRoleValid(String role)
	{
		if(role == null)
			return false;
		
		
		boolean ret = role.equalsIgnoreCase("encoder") || 
				role.equalsIgnoreCase("server") ||
				role.equalsIgnoreCase("viewer") ||
				role.equalsIgnoreCase("monitor") ||
				role.equalsIgnoreCase("decoder") ||
				role.equalsIgnoreCase("web_api") ||
				role.equalsIgnoreCase("manager");
		
		return ret;
	}
	
	/**
	 * Appends a header with the direction and current time, then the text. Sessions whose names
	 * start with "monitor-" are never recorded. The file is opened and closed on each call, and
	 * any IOException, such as a missing directory, turns recording off for this Control.
	 */
	private void record(String text, boolean outgoing)
	{
		if(m_session_name != null && 
				m_session_name.startsWith("monitor-") == false && 
				m_transaction_file != null)
		{
			FileWriter fw = null;
			try
			{
				fw = new FileWriter(m_transaction_file, true);
				fw.write("=======> " 
				+ (outgoing ? "OUTGOING" : "INCOMING") + " - "
				+ new Date().toString() +"\n"
				+ text + "\n\n");
				fw.flush();
				fw.close();
			}
			catch(IOException e)
			{
				try {
					if(fw != null) {
						fw.close();
					}
				} catch(IOException ee) { }
				
				m_transaction_file = null;
			}
		}
	}
	
	//Channel Delegates
	public boolean isConnected() {
		return m_channel.isConnected();
	}
	
	public boolean isSecure() {
		return m_channel.isSecure();
	}
	
	public boolean isUsingSecurity() {
		return m_channel.isUsingSecurity();
	}
	
	public CryptoManager getCryptoManager() {
		return m_channel.getCryptoManager();
	}
	
	/**
	 * Closes only the channel; items still queued are not written.
	 */
	@Override
	public void close() {
		if(m_channel != null) {
			m_channel.close();
		}
	}

	@Override
	public boolean doAccept(Object attachment) throws IOException {
		return (m_channel != null) ? m_channel.doAccept(attachment) : false;
	}

	@Override
	public boolean doConnect(Object attachment) throws IOException {
		return (m_channel != null) ? m_channel.doConnect(attachment) : false;
	}

	@Override
	public SelectableChannel getSelectableChannel() {
		return (m_channel != null) ? m_channel.getSelectableChannel() : null;
	}
	
	public Channel getChannel() {
		return m_channel;
	}
	
	public String getRemoteAddrString() {
		if(m_channel != null) {
			SocketAddress socketAddress = m_channel.getRemoteAddress();
			if(socketAddress != null) {
				return socketAddress.toString();
			}
		}
		
		return null;
	}
	
	public String getLocalAddrString() {
		if(m_channel != null) {
			SocketAddress socketAddress = m_channel.getLocalAddress();
			if(socketAddress != null) {
				return socketAddress.toString();
			}
		}
		
		return null;
	}
	
	/**
	 * Only an RUDPChannel takes a selector; for other channel types the call does nothing.
	 */
	public void setSelector(SelectorInterface selector) {
		if(m_channel != null && (m_channel instanceof RUDPChannel)) {
			((RUDPChannel)m_channel).setSelector(selector);
		}
		
	}

	/**
	 * Only the three known channel types report totals; a null channel or any other type reports
	 * 0.
	 */
	public long getDataSent() {
		if(m_channel == null) {
			return 0L;
		}
		else if(m_channel instanceof RUDPChannel) {
			return ((RUDPChannel) m_channel).getTotalSent();
		}
		else if(m_channel instanceof UDPChannel) {
			return ((UDPChannel) m_channel).getTotalSent();
		}
		else if(m_channel instanceof TCPChannel) {
			return ((TCPChannel) m_channel).getTotalSent();
		}
		else {
			return 0L;
		}
	}

	public long getDataReceived() {
		if(m_channel == null) {
			return 0L;
		}
		else if(m_channel instanceof RUDPChannel) {
			return ((RUDPChannel) m_channel).getTotalRcvd();
		}
		else if(m_channel instanceof UDPChannel) {
			return ((UDPChannel) m_channel).getTotalRcvd();
		}
		else if(m_channel instanceof TCPChannel) {
			return ((TCPChannel) m_channel).getTotalRcvd();
		}
		else {
			return 0L;
		}
	}

}
