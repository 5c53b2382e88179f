/*
 * Keeps a server-sent event stream from CamsRestClient.buildSSE open on one background thread and
 * hands each event to a consumer. loopForEvents starts the loop, and disconnect interrupts it
 * through shutdownNow, which ends the loop after its current step. After each connection failure
 * or error the loop waits and reconnects. It sends the last seen event id as Last-Event-ID so the
 * stream can resume.
 */
package com.fennoza.server.cams;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.ws.rs.client.Invocation;

import org.glassfish.jersey.media.sse.EventInput;
import org.glassfish.jersey.media.sse.InboundEvent;

public class SSEClientLoop {

    static final long MAX_BACK_OFF_SLEEP = TimeUnit.SECONDS.toMillis(5);

    private final ExecutorService m_singleThread = Executors.newSingleThreadExecutor();
    final CamsRestClient m_commandProcessor;
    final String m_path;

    public SSEClientLoop(CamsRestClient commandProcessor, String path) {
        m_commandProcessor = commandProcessor;
        m_path = path;
    }

    /**
     * Calling this again queues a second loop on the same single thread, and that loop starts only
     * after the first one ends.
     */
    public void loopForEvents(Consumer<InboundEvent> eventConsumer) {
        m_singleThread.execute(new Loop(eventConsumer));
    }

    public void disconnect() {
        m_singleThread.shutdownNow();
    }

    class Loop implements Runnable {
        private Consumer<InboundEvent> m_event_consumer;

        /**
         * Delay in milliseconds for the next backOff. It is reset to 0 after each read, so the
         * first retry after a working stream happens at once.
         */
        private long m_current_back_off;

        public Loop(Consumer<InboundEvent> event_consumer) {
            m_event_consumer = event_consumer;
        }

        @Override
        public void run() {
            String lastId = null;
            EventInput inputStream = null;
            m_current_back_off = 0;
            // The interrupt flag is the only way out, because exceptions are caught inside so the
            // loop keeps reconnecting.
            while(! Thread.currentThread().isInterrupted()) {
                // Build request
                Invocation.Builder messageRequest = m_commandProcessor.buildSSE(m_path);
                if(lastId != null && ! lastId.isEmpty()) {
                    messageRequest.header("Last-Event-ID", lastId);
                }


                try {

                    // Clean up previous inputStream to avoid resource leak
                    if(inputStream != null) {
                        inputStream.close();
                    }

                    try {
                        inputStream = messageRequest.get(EventInput.class);
                    } catch (Exception e) {
                        // An interrupt during the request is not treated as an error, so shutdown
                        // is neither logged nor delayed.
                        if(! Thread.currentThread().isInterrupted()) {
                            Slf4jLoggerManager.getSystemLogger().warn("Connection to CAMS broadcast interface failed: " + e.getMessage(), e);
                            backOff();
                        }
                        continue;
                    }
                    while (! Thread.currentThread().isInterrupted() && ! inputStream.isClosed()) {
                        // A null event does not stop the inner loop, which ends once the stream
                        // reports closed or the thread is interrupted.
                        final InboundEvent inboundEvent = inputStream.read();
                        if (inboundEvent != null) {
                            final String eventId = inboundEvent.getId();
                            lastId = eventId;
                            m_event_consumer.accept(inboundEvent);
                        }
                        m_current_back_off = 0;
                    }
                } catch (Exception e) {
                    if(! Thread.currentThread().isInterrupted()) {
                        Slf4jLoggerManager.getSystemLogger().warn("CAMS broadcast interface has thrown an exception.", e);
                        backOff();
                    }
                }
            }
            if(inputStream != null) {
                inputStream.close();
            }
        }

        /**
         * Sleeps for the current delay, then raises it by one second up to MAX_BACK_OFF_SLEEP, so
         * repeated failures wait 0, 1000, 2000, 3000, 4000, then 5000 ms.
         */
        private void backOff() {
            try {
                Thread.sleep(m_current_back_off);
            } catch (InterruptedException e) {
                Slf4jLoggerManager.getSystemLogger().warn("CAMS broadcast interface Failed backoff.", e);
                // Keep the interrupt so the event loop stops
                Thread.currentThread().interrupt();
            }
            m_current_back_off = Math.min(m_current_back_off + TimeUnit.SECONDS.toMillis(1), SSEClientLoop.MAX_BACK_OFF_SLEEP);
        }
    }

}
