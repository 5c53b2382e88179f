package com.fennoza.server.protocol.evp;

import com.fennoza.protocol.BufferPool;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Single thread that owns all sends on the UDP socket. It drains a deque where priority packets
 * and retries go to the head.
 */
public class EV_UDPConnectionManager$WriteThread implements Runnable {
	private LinkedBlockingDeque<EV_UDPConnectionManager$SendQueueEntry> m_send_queue = null;
	final EV_UDPConnectionManager connectionManager;

    	private Thread m_thread = null;
    	private DatagramChannel m_udp_skt;

	    private Selector m_selector = null;  // The Selector that manages writing to the UDP channel

        public EV_UDPConnectionManager$WriteThread(EV_UDPConnectionManager mgr, DatagramChannel skt) {
	        super();

			connectionManager = mgr;

	        this.m_selector = null;

            m_thread = null;

            m_send_queue = new LinkedBlockingDeque<EV_UDPConnectionManager$SendQueueEntry>();
            m_udp_skt = skt;
        }

        /**
         * The socket is registered with no interest ops, and OP_WRITE is set only while waiting
         * for room. If the selector cannot be opened or registered, the method returns false and
         * no thread is started.
         */
        public boolean init() {
            try {
                m_selector = Selector.open();

                // ---------- REGISTER UDP Socket with Selector ---------
                m_udp_skt.register( m_selector, 0 );

            } catch( IOException ioe ) {
               return false;
            }

            // A repeated init does not start a second thread while one is alive.
            if( m_thread== null || !m_thread.isAlive() ) {
            	m_thread = new Thread( this, "EV_UDPConnectionManager.WriteThread" );
                m_thread.start();
            }

            return true;
        }

        public void destroy() {
            Thread t;

            if( m_thread == null ) {
                return;
            }
            t = m_thread;
            // Clearing m_thread is what ends the run loop. The wakeup and interrupt release a
            // thread blocked in select or take.
            m_thread = null;

            m_selector.wakeup();
            try {
                t.interrupt();
                // Waits for the thread to finish before its key and selector are closed.
                t.join();
            } catch( InterruptedException ie ) {
	        } catch( SecurityException se ) {}

            // -- UnREGISTER UDP Socket with Selector --
            SelectionKey key = m_udp_skt.keyFor( m_selector );
            if( key != null && key.isValid() ) {
                key.cancel();
            }

            try {
                m_selector.close();
            } catch( IOException ioe ) {}
        }

	    public void sendPacket(ByteBuffer buff, SocketAddress addr) {
        	m_send_queue.addLast(new EV_UDPConnectionManager$SendQueueEntry(connectionManager, buff, addr));
	    }

	    public void sendPriorityPacket(ByteBuffer buff, SocketAddress addr) {
		    m_send_queue.addFirst( new EV_UDPConnectionManager$SendQueueEntry(connectionManager, buff, addr));
	    }

	    private void sendPriorityPacket(EV_UDPConnectionManager$SendQueueEntry entry) {
		    m_send_queue.addFirst(entry);
	    }

	    @Override
	    public void run() {
	    	Thread thread = Thread.currentThread();

            try {
                while( thread == m_thread ) {
                    EV_UDPConnectionManager$SendQueueEntry entry;

                    entry = m_send_queue.take();

                    // Empty buffers are returned to the pool and skipped.
                    if( entry.buff.remaining() <= 0 ) {
                        BufferPool.instance().returnToPool( entry.buff );
                        continue;
                    }

                    int res = 0;

                    try {
                        // A non-blocking send returns 0 when the socket buffer has no room. An
                        // exception also leaves res at 0, so that entry is put back too.
                        res = m_udp_skt.send( entry.buff, entry.remote_addr );
                        EV_UDPConnectionManager.DATA_WRITTEN += res;
                    } catch( Exception ee ) {
                        connectionManager.m_sys_log.warn("EXCEPTION "+ee+" msg= "+ee.getMessage()+" buff "+entry.buff+" addr "+entry.remote_addr);
                    }
                    
                    if( res == 0 ) {
                        // Need to register interest in write when not writing
                        sendPriorityPacket(entry); // re-queue

                        SelectionKey key = m_udp_skt.keyFor( m_selector );
                        if( key!=null && key.isValid() ) {
                            key.interestOps( SelectionKey.OP_WRITE );
                            m_selector.select();
                            key.interestOps( 0 );
                        }
                    } else if( res > 0 ) {
                        // The buffer is returned to the pool only after a successful send.
                        connectionManager.m_write_count++;
                        BufferPool.instance().returnToPool( entry.buff );
                    } else {
	                    Slf4jLoggerManager.getSystemLogger().warn("UDP Send failed, res = " + res);
                    }
                }//while
	        } catch( Exception e ) {
	        	// Any exception, including an interrupt during take, ends the thread.
	        	connectionManager.m_sys_log.warn("Selector thread \""+this+"\" has picked up an exception: "+e+" and is stopping: \""+e.getMessage()+"\"",e);
	        } catch( Error e ) {
	        	connectionManager.m_sys_log.warn("Selector thread \""+this+"\" has picked up an ERROR: "+e+" and is stopping: \""+e.getMessage()+"\"",e);
	        }

	        connectionManager.m_sys_log.warn("Thread UDPConnectionManager.WriteThread has stopped.");
	    }
	}
