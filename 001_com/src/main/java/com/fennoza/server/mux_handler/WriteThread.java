package com.fennoza.server.mux_handler;

import com.fennoza.protocol.BufferPool;
import com.fennoza.utils.events.EventTimerTaskListener;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.EventObject;
import java.util.concurrent.LinkedBlockingQueue;

/** This is the background thread that writes to the 
 * underlying mux data socket.
 * 
 * It runs as an event queue of pending writes.
 */
public class WriteThread implements EventTimerTaskListener, Runnable
{	
	private Selector m_selector;		
	private Thread m_thread;
	private LinkedBlockingQueue<SendItem> m_pending_writes;

	final MuxHandler handler;
	
	protected WriteThread(MuxHandler handler) {

		this.handler = handler;
		m_selector = null;
		m_thread = null;
		m_pending_writes = new LinkedBlockingQueue<SendItem>();
	}
	
	/** Init so the event handling loop can start */
	public boolean init()
	{
		// Now create a selector and register the socket with it
		try {
			m_selector = Selector.open();
			// With an interest set of 0, the socket is registered with this selector without
			// waiting on any readiness event.
			handler.m_udp_sock.register(m_selector, 0);		
		} catch (IOException e) {
			return false;			
		}		
		
		// A thread is started only if none is alive, so a second init does not start a second
		// writer. If opening the selector or registering the socket fails, false is returned and
		// no thread starts.
		if (m_thread == null || !m_thread.isAlive()) {
			m_thread = new Thread(this, "MuxHandler.WriteThread");
			m_thread.start();
		}	
		return true;
	}
	
	/** Stop the write thread and close the selector associated with it. */	
	public void destroy()
	{
		try {

			if (m_thread != null) {
				m_thread.interrupt();
				m_thread = null;
			}
			
			if (m_selector != null) {
				m_selector.close();
				m_selector = null;
			}					
		} catch (Exception e) {
			// error on destroy - capture it
			handler.m_sys_log.warn("MuxHandler.WriteThread has picked up an exception during destroy", e);
		}					
	}
	
	
	/** This is the main body of the thread, it blocks on the queue of received events,
	 *  And processes received messages.
	 */
	public void run() 
	{		
		// destroy clears m_thread and interrupts this thread. The blocked take throws, the
		// exception is logged, and the loop ends because this thread is no longer m_thread.
		Thread currentThread = Thread.currentThread();
				
		// Just enough to be interrupted and terminate the thread
		while (currentThread == m_thread)
		{
			String host_string = "Unknown";
			try 
			{
				// First wait for an event
				SendItem item = m_pending_writes.take();
				
				// Now process the stream for this, if we can write all the pending data
				if (item.link != null) 
				{
					host_string = item.link.getLastAddr().toString();
					// A link that could not write all its data goes to the back of the queue, so
					// items already queued are handled before it is retried.
					if (!item.link.processWrite(handler.m_udp_sock)) {
						// queue it again to be processed later
						add(item);
					}
				} 
				else if (item.buff != null && item.addr != null) 
				{
					host_string = item.addr.toString();
					// Now send this...
					doSend(item.buff, item.addr);
					// put back in pool as we aren't keeping it
					BufferPool.instance().returnToPool(item.buff);
				}
			} catch (Exception e) {
				// Catch any exceptions in here and log them...
				handler.m_sys_log.warn("MuxHandler.WriteThread has picked up an exception during write: " 
						+ host_string, e);		
			}  
		}		
		handler.m_sys_log.warn("Thread {} has stopped.", this.getClass().getSimpleName());
	}

	@Override
	public void addEvent(EventObject event) {
		m_pending_writes.add(new SendItem(handler, ((MuxWriteEvent) event).getMuxLink()));
	}
	
	public void add(SendItem item)
	{
  	    m_pending_writes.add(item);
	}
	
	/**
	 * From this call on, the write thread owns the buffer and returns it to the pool after sending
	 * it.
	 */
	public void send(ByteBuffer buff, SocketAddress addr)
	{
		// send the pending write on this stream
  	    m_pending_writes.add(new SendItem(handler, buff, addr));
	}

	public int doSend(ByteBuffer buff, SocketAddress addr) {
		try {
			// Now send this...
			return handler.m_udp_sock.send(buff, addr);
		} catch (Throwable e) {
			// Propagate any failure unchanged, checked or not
			throw sneakyThrow(e);
		}
	}

	/** Rethrows any throwable without wrapping it or declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
