/*
 * Throttles replies per source with a delay that grows while requests arrive close together and
 * shrinks once they slow down. received updates a per-source Track and returns its current delay.
 * delay(Runnable, String) runs the task on the event thread at once when that delay is zero.
 * Otherwise it schedules the task on a single-thread scheduler that later hands it to the event
 * thread.
 */
package com.fennoza.server.protocol.evp;

import com.fennoza.utils.events.EventThread;
import com.fennoza.utils.events.TimerTaskManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class ResponseDelayRequestTracker {
    public static final int EXP = 2;
    public static final long MAX = 5*1000;
    public static final long INITIAL_DELAY = 1*1000;
    public static final long WINDOW = 1*1000;
    public static final int MAX_TRACKED = 2000;
    private static final int MAX_DELAYED = 1000;

    private Supplier<Long> m_time_source;
    private final Map<String, Track> m_requests;
    private ScheduledExecutorService m_delayed_responses = Executors.newSingleThreadScheduledExecutor();
    private EventThread m_event_thread;
    private TimerTaskManager m_task_manager;

    public ResponseDelayRequestTracker(TimerTaskManager timer_task_manager, EventThread event_thread) {
        this(timer_task_manager, event_thread, System::currentTimeMillis);
    }

    public ResponseDelayRequestTracker(TimerTaskManager timer_task_manager, EventThread event_thread, Supplier<Long> timer) {
        m_event_thread = event_thread;
        m_task_manager = timer_task_manager;
        // Access-ordered, so every get and put marks a source as recent, and removeEldestEntry
        // drops the least recently used source once more than MAX_TRACKED are held.
        m_requests = new LinkedHashMap<String, Track>((int)(MAX_TRACKED/0.7f), 0.7f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Track> eldest) {
                if (size() > MAX_TRACKED) {
                    return true;
                }
                return false;
            }
        };
        m_time_source = timer;
    }

    public long received(String source) {
        Track tracked;
        if (m_requests.containsKey(source)) {
            tracked = m_requests.get(source);
            tracked = updateTracked(tracked);
        } else {
            // A first request from a source starts at zero delay and is not throttled.
            tracked = new Track(0, m_time_source.get());
            m_requests.put(source, tracked);
        }
        return tracked.current_delay;
    }

    private Track updateTracked(Track tracked) {
        long now = m_time_source.get();
        // A request within WINDOW of the previous one raises the delay and a later one lowers it.
        // The time is updated either way, so a steady stream of fast requests keeps raising the
        // delay.
        if (now - tracked.last_request_time <= WINDOW) {
            tracked.current_delay = increase(tracked.current_delay);
        } else {
            tracked.current_delay = decrease(tracked.current_delay);
        }
        tracked.last_request_time = now;
        return tracked;
    }

    private long increase(long delay) {
        if (delay <= 0) {
            return INITIAL_DELAY;
        } else {
            // Doubles up to MAX: 0 becomes 1000, then 2000 and 4000, and the next 8000 is capped
            // to 5000.
            if ((delay << 1) > MAX) {
                return MAX;
            } else {
                return delay << 1;
            }
        }
    }

    private long decrease(long delay) {
        // Halves while at least INITIAL_DELAY, otherwise drops to zero: 5000, 2500, 1250, 625, 0.
        if (delay < INITIAL_DELAY) {
            return 0;
        } else {
            return delay / 2;
        }
    }

    public void delay(Runnable runnable, String source) {
        long delay = 0;
        if ((delay = received(source)) == 0) {
            m_event_thread.runOnThread(runnable);
        } else {
            delay(runnable, delay);
        }
    }

    public void delay(Runnable runnable, long millis) {
        // The scheduler only waits out the delay; the runnable itself still runs on the event
        // thread.
        m_delayed_responses.schedule(() -> m_event_thread.runOnThread(runnable), millis, TimeUnit.MILLISECONDS);
    }

    static class DelayedResponse {
        long m_delayed_until;
        Runnable m_task;
        DelayedResponse(long delayed_until, Runnable r) {
            m_delayed_until = delayed_until;
            m_task = r;
        }
    }

    static class Track {
        long current_delay;
        long last_request_time;
        Track(long delay, long time) {
            current_delay = delay;
            last_request_time = time;
        }
    }
}
