package com.fennoza.protocol.highlevel;

import com.fennoza.protocol.Channel;
import com.fennoza.protocol.SecureChannelUtils;
import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.protocol.control.Control;
import com.fennoza.protocol.control.EventListener;
import com.fennoza.protocol.control.MessageListener;
import com.fennoza.protocol.control.ResponseListener;
import com.fennoza.protocol.highlevel.events.ConnectionListener;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.CryptoModuleCallback;
import com.fennoza.protocol.security.crypto.NegotiationException;
import com.fennoza.protocol.tcp.TCPChannel;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.RegisterChannelException;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.Collections;

import org.slf4j.Logger;

/**
 * connectToServer tries the secure port first and falls back to the non-secure port, each only if
 * enabled in Configuration. Subclasses supply the crypto callback and the message, response, event
 * and connection handlers.
 */
public abstract class ServerConduit implements MessageListener, ResponseListener, EventListener, ConnectionListener {
	/**
	 * Handles actual connection with the ServerConduit
	 */
	
	protected Control m_control;
	
	/**
	 * Handles finding channels that have data available on them.
	 */
	protected AutoSelector m_selector;
	protected String m_ip_address;

	/**
	 * The system log.
	 */

	private Logger m_sys_log;

	/**
	 * Totals from controls already closed. The getters add the live control's counters on top, and
	 * close folds them in before the control is dropped.
	 */
	private long m_total_sent, m_total_received;
	private int m_tcp_non_secure_port;
	private int m_tcp_secure_port;


	/**
	 * Creates a ServerConduit with the specified AutoSelector. 
	 * @param selector The AutoSelector to use when polling the channel to the Server.
	 * @param ip_address The IP Address of the Server to connect to.
	 */

	public ServerConduit(AutoSelector selector, String ip_address, int tcp_non_secure_port, int tcp_secure_port) {
		m_ip_address = ip_address;
		m_selector = selector;

		m_control = null;

		m_sys_log = Slf4jLoggerManager.getSystemLogger();

		m_total_sent = 0;
		m_total_received = 0;
		m_tcp_non_secure_port = tcp_non_secure_port;
		m_tcp_secure_port = tcp_secure_port;
	}
	/**
	 * This method causes the channel to negotiate a Secure connection, and does not return until the connection is established, or until tcp connect timeout
	 * is reached.
	 * @param channel
	 * @return - true if secure, false if non-secure
	 * @throws IOException
	 * @throws NegotiationException
	 */
	protected boolean secureChannel(Channel channel) throws IOException, NegotiationException {



		// A channel not using security returns false at once, without reading.
		if (channel.isUsingSecurity()){

			// Milliseconds, compared against elapsed System.currentTimeMillis. A non-numeric
			// property throws NumberFormatException.
			int timeout = Integer.parseInt(Configuration.getProperty("tcp_connect_timeout"));
			long start = System.currentTimeMillis();
			boolean secure = false;


			// Each pass reads any handshake data, advances negotiation, then sleeps 50 ms.
			// Interrupts are swallowed, so the loop ends only when secure or when the timeout
			// passes. It can overrun by up to one pass.
			while (!secure && (System.currentTimeMillis() - start < timeout)) {

				channel.doRead(channel);

				SecureChannelUtils.secureClientChannel(channel);
				secure = channel.isSecure();

				try {
					Thread.sleep(50);
				}

				catch (InterruptedException e) {

				}
			}

			return secure;
		}

		return false;
	}


	/**
	 * Connects to the associated server.
	 * @return True if a connection to the server was made, false otherwise.
	 */

	protected boolean connectToServer() {
		if (m_ip_address == null)
			throw new IllegalStateException("Can't connect to a non-existance address");
		// Boolean.valueOf is true only for "true", ignoring case. Any other value, or null,
		// disables that port.
		boolean use_secure_port = Boolean.valueOf(Configuration.getProperty("allow_secure_tcp"));
		boolean use_non_secure_port = Boolean.valueOf(Configuration.getProperty("allow_non_secure_tcp"));
		TCPChannel channel;
		boolean done = false;

		int timeout = Integer.parseInt(Configuration.getProperty("tcp_connect_timeout"));

		// Any failure in this block leaves done false, so the non-secure attempt follows if
		// allowed.
		if (use_secure_port) {

			try {
				channel = new TCPChannel();
				// Each attempt replaces m_control with a fresh Control on a new channel.
				m_control = new Control(channel);

				m_control.setEventListener(this);
				m_control.setMessageListener(this);
				m_control.setReponseListener(this);

				//Inject CryptoManager with empty roles first
				channel.setCryptoManager(new CryptoManager(getCryptoCallback(), false, false, Collections.emptySet()));

				channel.connectToServer(m_ip_address, m_tcp_secure_port);


				long start = System.currentTimeMillis();

				// Polls doConnect every 50 ms until connected or the timeout passes.
				while (!m_control.isConnected() && (System.currentTimeMillis() - start < timeout)) {

					m_control.doConnect(m_control);

					try {
						Thread.sleep(50);
					}
					catch (InterruptedException e) {

					}
				}

				if (!m_control.isConnected()) {
					m_control.close();

					m_sys_log.warn("Failed to connect secure tcp control channel to server.");
				}

				else {


					try {

						if (secureChannel(channel)) {
							// The control is registered for reads only after negotiation reports
							// the channel secure.
							m_selector.registerChannel(m_control.getSelectableChannel(), SelectionKey.OP_READ, m_control);
							done = true;
						}
					}
					catch (NegotiationException ne) {
						m_sys_log.warn("Got an exception while attempting to secure channel: " + ne.getMessage());
					}

					if (!done) {
						m_control.close();
					}
				}
			}


			catch (IOException ioe) {
				m_sys_log.warn("Caught IOException while opening Secure TCP control channel to server: " + ioe.getMessage());

			}



			catch (RegisterChannelException rce) {
				m_control.close();
				m_sys_log.warn("Caught RegisterChannelException while registering Secure TCP control channel to server: " + rce.getMessage());

			}
		}


		if (!done) {

			if (use_non_secure_port) {
				try {
					channel = new TCPChannel();

					m_control = new Control(channel);

					m_control.setEventListener(this);
					m_control.setMessageListener(this);
					m_control.setReponseListener(this);

					channel.connectToServer(m_ip_address, m_tcp_non_secure_port);
					// The conduit is registered as the selector's connection listener only on this
					// path, before the connect loop. This lets selector status callbacks for this
					// control reach handleConnection.
					m_selector.setConnectionListener(this, m_control);
					long start = System.currentTimeMillis();

					while (!m_control.isConnected() && (System.currentTimeMillis() - start < timeout)) {
						m_control.doConnect(null);

						try {
							Thread.sleep(50);
						}
						catch (InterruptedException e) {

						}
					}

					if (!m_control.isConnected()) {
						m_sys_log.warn("Failed to connect secure tcp control channel to server.");

					}

					else {
						m_selector.registerChannel(m_control.getSelectableChannel(), SelectionKey.OP_READ, m_control);
						done = true;
					}
				}

				catch (IOException ioe) {
					m_sys_log.warn("Caught IOException while opening TCP control channel to server: " + ioe.getMessage());
				}

				catch (RegisterChannelException rce) {
					m_control.close();
					m_sys_log.warn("Caught RegisterChannelException while registering TCP control channel to server: " + rce.getMessage());
				}

			}
		}



		// Reports using the selector's codes: 0 when either port connected, 1 when both attempts
		// failed or were disabled.
		handleConnection(done ? 0 : 1);				
		return done;
	}



	/**
	 * Returns amount of data sent by the server conduit.
	 * @return amount of data sent 
	 */


	public long getDataSent() {

		// Previously closed controls plus the live one, so the count survives reconnection.
		if (m_control != null)
			return m_total_sent + m_control.getDataSent();

		return m_total_sent;

	}

	/**
	 * Returns amount of data received by the server conduit.
	 * @return amount of data received.
	 */

	public long getDataReceived() {

		if (m_control != null)
			return m_total_received + m_control.getDataReceived();

		return m_total_received;
	}

	/**
	 * Closes the ServerConduit.
	 */

	public void close() {
		// Counters are folded in before m_control is discarded. With no control, closeChannel
		// returns early and nothing else happens.
		if (m_control != null) {
			m_total_sent += m_control.getDataSent();
			m_total_received += m_control.getDataReceived();
		}

		m_selector.closeChannel(m_control);
		m_control = null;
	}

	/**
	 * Sends an event to the Server. Ensure that the EventWrapper in question is valid prior to sending it.
	 * @param e The EventWrapper to send.
	 * 
	 * @throws Exception if a connection to the server does not exist.
	 */

	protected void sendEvent(EventWrapper e) throws Exception {
		// Throws a plain Exception when there is no control or it is not connected.
		if (!isConnected()) {
			throw new Exception("Can't send event, as there is no connection to the Server");
		}

		m_control.sendEvent(e);
		// Write interest lets the selector flush the queued data. writeToChannel drops OP_WRITE
		// again once everything is written.
		m_selector.setInterestOps(m_control.getSelectableChannel(), SelectionKey.OP_READ | SelectionKey.OP_WRITE);

	}

	/**
	 * Sends a Message to the Server.
	 * @param m The Message to send.
	 * @throws Exception if a connection to the server does not exist.
	 */

	protected void sendMessage(Message m) throws Exception {
		if (!isConnected()) {
			throw new Exception("Can't send message, as there is no connection to the Server");
		}

		m_control.sendMessage(m);
		m_selector.setInterestOps(m_control.getSelectableChannel(), SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	}

	/**
	 * Sends a Response to the Server.
	 * @param r The Response to send.
	 * @throws Exception if a connection to the server does not exist.
	 */

	protected void sendResponse(Response r) throws Exception {
		if (!isConnected()) {
			throw new Exception("Can't send response, as there is no connection to the Server");
		}

		m_control.sendResponse(r);
		m_selector.setInterestOps(m_control.getSelectableChannel(), SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	}
	
	/**
	 * Return CryptoCallback associated with the sub-class 
	 * @return The CryptoModuleCallback
	 */
	protected abstract CryptoModuleCallback getCryptoCallback();
	
	@Override
	public abstract void handleMessage(Message m, int message_id);
	@Override
	public abstract void handleResponse(Response r, int response_id);
	@Override
	public abstract void handleEvent(EventWrapper e, int source_id);
	/**
	 * Handles the connection state to the server.
	 * @param status The connection status code.
	 */

	@Override
	public abstract void handleConnection(int status);
	

	/**
	 * Determines if the ServerConduit is connected to the Server.
	 * @return True if the ServerConduit is connected to the Server, false otherwise.
	 */

	public boolean isConnected() {

		if (m_control == null)
			return false;

		return m_control.isConnected();
	}

	/**
	 * Gets the IP Address associated with this conduit.
	 * @return The IP Address associated with this conduit.
	 */

	public String getIpAddress() {
		return m_ip_address;
	}

	/**
	 * Sets the IP Address associated with this conduit.
	 *@param ip_address A new IP Address to use with this conduit.
	 */
	
	public void setIpAddress(String ip_address) {
		m_ip_address = ip_address;
	}

	/**
	 * Is this Conduit using a secure channel to control the server?
	 * @return True if the control channel is secure, false otherwise.
	 */
	public boolean isSecure() {
		if (m_control == null){
			return false;
		}else{
			return m_control.isSecure();
		}
	}
	

}
