/*
 * Keeps one shared registry of monitor-to-listener pairs and prods channels that have gone quiet.
 * Registering the first pair through the static addChannel starts a single timer. Every five
 * seconds its task walks the registry under the map's lock, asks each monitor whether its channel
 * is active, and tells the paired listener to send a keep-alive when it is not. Removing the last
 * pair cancels the timer, so a later registration creates a new one.
 */
package com.fennoza.protocol.highlevel;

import com.fennoza.protocol.highlevel.events.KeepAliveListener;
import com.fennoza.protocol.highlevel.events.KeepAliveMonitor;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * When a Channel is registered, we put an entry into a hashtable. Every TIMER_DELAY milliseconds we ask each monitor whether
 * its channel is still active. If it is not, the channel's listener is asked to send a keep-alive.
 *
 */
public class KeepAlive {
	
	private static KeepAlive m_instance = null;
	private HashMap<KeepAliveMonitor, KeepAliveListener> m_entries = new HashMap<KeepAliveMonitor, KeepAliveListener>();
	private Timer m_timer = null;
	private static final int TIMER_DELAY = 5 * 1000;
	
	private void startTimer() {
		m_timer = new Timer("KeepAlive");
		// The first check runs one TIMER_DELAY after start and then repeats at that period. A
		// cancelled Timer cannot be rescheduled, so each start builds a new one.
		m_timer.schedule(new KeepAliveCheck(), TIMER_DELAY, TIMER_DELAY);
	}
	
	private void stopTimer() {
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}
	
	protected static KeepAlive getInstance() {
		if (m_instance == null)
			m_instance = new KeepAlive();
		return m_instance;
	}
	
	public static void addChannel(KeepAliveMonitor monitor, KeepAliveListener listener) {
		getInstance().add(monitor, listener);
	}
	
	public static void removeChannel(KeepAliveMonitor monitor) {
		getInstance().remove(monitor);
	}
	
	
	protected void add(KeepAliveMonitor monitor, KeepAliveListener listener) {
		synchronized (m_entries) {
			m_entries.put(monitor, listener);
			// The timer is started under the map lock, so add and remove cannot both create or
			// cancel it at once.
			if (m_timer == null) {
				startTimer();
			}
		}
	}
	
	
	protected void remove(KeepAliveMonitor monitor) {
		synchronized (m_entries) {
			m_entries.remove(monitor);
			if (m_entries.size() == 0) {
				stopTimer();
			}
		}
	}
	

	class KeepAliveCheck extends TimerTask {
	
		@Override
		public void run() {
			synchronized (m_entries) {
				Set monitors = m_entries.keySet();
				KeepAliveListener listener;
				
				for (Iterator iterator = monitors.iterator(); iterator.hasNext();) {
					KeepAliveMonitor monitor = (KeepAliveMonitor) iterator.next();
					if (monitor != null)
						if (!monitor.isChannelActive()) {
							Slf4jLoggerManager.getSystemLogger().debug("Found possible dead channel");
							listener = m_entries.get(monitor);
							if (listener == null)
								continue;
							
							listener.sendKeepAlive();
						}
				}

			}
		}
		
	}

}
