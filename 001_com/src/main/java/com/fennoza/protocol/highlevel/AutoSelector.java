package com.fennoza.protocol.highlevel;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.highlevel.events.ConnectionListener;
import com.fennoza.protocol.highlevel.events.TimedOutPacketCheckEvent;
import com.fennoza.protocol.tcp.TCPChannel;
import com.fennoza.protocol.tcp.TCPDataChannel;
import com.fennoza.protocol.udp.RUDPChannel;
import com.fennoza.protocol.udp.RUDPListener;
import com.fennoza.utils.events.TimerTaskManagerFactory;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.Selectable;
import com.fennoza.utils.selector.SelectorThread;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.HashMap;

/**
 * A 'self-operating' SelectorThread. This subclass auto-handles the various state transitions, so that simple 'run and close' is possible.
 * Note that other options may be possible, but unless they are supported here, they must be implemented manually by the caller by sub-classing
 * SelectorThread
 *
 */

public class AutoSelector extends SelectorThread implements RUDPListener {
	/**
	 * One listener per channel, keyed by the Selectable attached to its selection key.
	 * closeChannel removes the entry after sending the final status.
	 */
	protected HashMap<Selectable, ConnectionListener> m_connection_listeners = new HashMap<Selectable, ConnectionListener>();

	public AutoSelector(){
		super("AutoSelector");
	}

	/**
	 * Constructs an AutoSelector with the given name.
	 * @param name The name of this selector.
	 */

	public AutoSelector(String name) {
		super(name);

	}

	/**
	 * Adds a connection listener to this AutoSelector.
	 * @param connection_listener The ConnectionListener to add.
	 */

	public void setConnectionListener(ConnectionListener connection_listener, Selectable key) {
		m_connection_listeners.put(key, connection_listener);
	}

	/**
	 * Status codes used here: 0 after a completed connect, 1 while not yet connected, 2 on an I/O
	 * error, 3 after close. Returns false when no listener is registered, and callers then cancel
	 * the key themselves.
	 */
	private boolean sendConnectionStatus(Selectable channel, int result) {
		ConnectionListener listener = m_connection_listeners.get(channel);

		if (listener != null) {

			listener.handleConnection(result);
			return true;
		}

		else {

			Slf4jLoggerManager.getSystemLogger().warn("Tried to send Connection Status, but no listener available: " + result);
		}

		return false;
	}

	protected void acceptChannel(SelectionKey key) {
		Slf4jLoggerManager.getSystemLogger().debug("acceptChannel");
		TCPChannel c = (TCPChannel) key.attachment();

		try {

			c.doAccept(null);
		}

		catch (IOException e) {

			closeChannel(c);
		}
	}

	protected void connectChannel(SelectionKey key) {
		Slf4jLoggerManager.getSystemLogger().debug("connectChannel");

		if (key.attachment() instanceof TCPDataChannel) {
			TCPDataChannel c = (TCPDataChannel) key.attachment();

			try {
				c.doConnect(null);
			}


			catch (IOException e) {
				// Status 2 must be sent before closeChannel, because closeChannel removes the
				// listener entry.
				sendConnectionStatus(c, 2);
				closeChannel(c);
				return;
			}

			// Without a listener the key is cancelled, so it is not selected again.
			if (!sendConnectionStatus(c, c.isConnected()? 0:
				1)) {
				key.cancel();
			}
		}

	}

	protected void readFromChannel(SelectionKey key) {

		Selectable c = (Selectable) key.attachment();

		try {

			c.doRead(key);
		}


		catch (IOException e) {

			if (!sendConnectionStatus(c, 2)){
				key.cancel();
			}
			closeChannel(c);
		}
	}

	protected void writeToChannel(SelectionKey key) {
		Selectable c = (Selectable) key.attachment();



		try {

			// Read interest is always kept. Write interest stays only while doWrite reports unsent
			// data, so a drained channel stops being selected for writing.
			int ops = SelectionKey.OP_READ;

			//Returns false if there is data still left to be written.

			if (!c.doWrite(null)) {
				ops |= SelectionKey.OP_WRITE;
			}

			setInterestOps(c.getSelectableChannel(), ops);
		}

		catch (IOException e) {

			Slf4jLoggerManager.getSystemLogger().warn("AutoSelector caught IOException:" + e.getMessage());

			if (!sendConnectionStatus(c, 2)){
				key.cancel();
			}
			closeChannel(c);
		}
	}

	/**
	 * Initializes this AutoSelector. Unless a subclass removes this functionality, it must be started by calling this method.
	 */

	public void init() {

		try {
			initSelector();
		}
		catch (IOException e) {


			e.printStackTrace();
		}

	}

	public void closeChannel(Selectable c) {
		Slf4jLoggerManager.getSystemLogger().info("Channel closed");

		// A null channel or a null underlying channel returns without notifying anyone.
		if (c == null)
			return;

		SelectableChannel sc = c.getSelectableChannel();

		if (sc == null)
			return;

		// Deregister before closing. Status 3 goes out before the map entry is dropped, so the
		// listener still receives it.
		removeChannel(sc);
		c.close();

		sendConnectionStatus(c, 3);
		m_connection_listeners.remove(c);
	}

	public void processTimedOutPacketCheck(TimedOutPacketCheckEvent event) {

		// Events without a channel are ignored.
		if (event != null && event.getChannel() != null) {

			try {
				event.getChannel().checkForTimedOutPackets(event.getSequenceNum());
			}

			catch (IOException e) {

				Slf4jLoggerManager.getSystemLogger().warn("AutoSelector caught IOException:" + e.getMessage());
				event.getSelectable();
			}
		}
	}



	@Override
	public void schedulePktTimeoutCheck(RUDPChannel chan, int delay, SequenceNumber seq) {

		// The event carries no Selectable, only the channel and the sequence number to check after
		// delay.
		TimerTaskManagerFactory.instance().scheduleEvent(this, new TimedOutPacketCheckEvent(null, chan, seq), delay);
	}
}
