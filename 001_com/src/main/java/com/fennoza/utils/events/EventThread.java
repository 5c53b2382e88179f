package com.fennoza.utils.events;

import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.ThreadStatusReporter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

/**
 * Thread object that automatically executes events
 * passed to this object.
 * <p>
 * This particular thread runs off a ConcurrentLinkedQueue and a wait()
 * on the synchronized queue.  This will allow 0% CPU spin once it starts to run.
 * <p>
 */
public abstract class EventThread implements Runnable, EventTimerTaskListener {
    /**
     * Volatile so that stop() clearing it on another thread is seen by the run loop and by the
     * check before wait().
     */
    protected volatile Thread m_thread;
    protected ConcurrentLinkedQueue<EventObject> m_event_queue;
    protected Logger m_sys_log;
    protected String m_thread_name = "";
    /**
     * Maps each event class to its handler method. It is a plain HashMap because in this class
     * only processEvents touches it, on the event thread.
     */
    protected HashMap<Class<?>, Method> m_method_lookup;

    /**
     * Constructor
     * <p>
     *
     * @param thread_name Thread name
     */
    public EventThread(String thread_name) {
        m_thread_name = thread_name;
        m_thread = null;
        m_event_queue = null;
        m_sys_log = null;
        m_method_lookup = new HashMap<Class<?>, Method>();
    }

    public String getName() {
        return m_thread_name;
    }

    /**
     * Must run before start() or addEvent(). Until then the queue and logger are null, and both
     * calls would throw NullPointerException.
     */
    protected void initEvents() {
        m_event_queue = new ConcurrentLinkedQueue<EventObject>();
        m_sys_log = Slf4jLoggerManager.getSystemLogger();
    }

    public void start() throws IllegalThreadStateException {
        // Starts a new thread only if none exists or the previous one died; calling it while
        // running does nothing.
        if (m_thread == null || !m_thread.isAlive()) {
            m_thread = new Thread(this, m_thread_name);
            m_thread.start();
        }
    }

    /**
     * Main run loop for the thread.
     * <p>
     * The loop exits once m_thread no longer refers to this thread,
     * which indicates that the thread was stopped.
     * <p>
     * On each iteration through the loop called processEvents()
     * and then called wait() on the synchronized m_event_queue.
     * <p>
     */
    @Override
    public void run() {
        Thread this_thread = Thread.currentThread();

        try {
            while (this_thread == m_thread) {
                processEvents();

                // Sleep until addEvent() or stop() notifies the queue.
                synchronized (m_event_queue) {
                    // Checked under the lock that addEvent and stop notify on, so an event added
                    // or a stop issued after processEvents returned is not missed before wait().
                    if (m_event_queue.isEmpty() && this_thread == m_thread) {
                        m_event_queue.wait();
                    }
                }
            }
        } catch (Exception e) {
            m_sys_log.error("Selector thread \"" + this + "\" has picked up an exception and is stopping: \"" + e.getMessage() + "\"", e);
            ThreadStatusReporter monitor = ThreadStatusReporter.getInstance();
            if (monitor != null) {
                monitor.reportThreadError(this);
            }
        } catch (Error error) {
            m_sys_log.error("Selector thread \"" + this + "\" has picked up an ERROR: " + error + " and is stopping: \"" + error.getMessage() + "\"", error);
            ThreadStatusReporter monitor = ThreadStatusReporter.getInstance();
            if (monitor != null) {
                monitor.reportThreadError(this);
            }
        }

        m_sys_log.info("Selector thread " + this + " has stopped.");

    }

    /**
     * Called to stop this thread.
     * <p>
     * Setting m_thread to null indicates to the main run method
     * that it should exit. Then the m_event_queue is notified
     * causing the thread to wake and exit.
     * <p>
     */
    public void stop() {

        if (m_thread == null) {
            return;
        }

        Thread thread = m_thread;
        m_thread = null;

        try {
            synchronized (m_event_queue) {
                m_event_queue.notify();
            }
            // Blocks until run returns, so stop() must not be called from the event thread itself.
            thread.join();
        } catch (InterruptedException e) {
            m_sys_log.warn("InterruptedException stopping SelectorThread");
        }

    }

    public boolean isRunning() {
        return m_thread != null && m_thread.isAlive();
    }

    /**
     * Adds an event to the queue to be processed. This must be an
     * event that this thread can actually process.
     * <p>
     * NOTE: that m_event_queue is a queue and no checking is done
     * in this method that the object is invalid.  The EventThread
     * itself is the one to handle the added events.<p>
     *
     * @param e The event to add to processing queue.  If null ignores it and returns.
     */
    @Override
    public void addEvent(EventObject e) {
        if (e == null) {
            return;
        }

        m_event_queue.add(e);

        synchronized (m_event_queue) {
            m_event_queue.notify();
        }
    }

    public Thread getThread() {
        return m_thread;
    }

    /**
     * Process as many events in the Queue as possibly and then return.
     * <p>
     * Uses polling and so will only retrieve the number it can without
     * waiting, then it will return.
     * <p>
     * Invokes the appropriate method processXXX() for an event
     * class named XXXEvent, looked up by reflection and cached.
     * <p>
     */
    protected void processEvents() {

        // Only events present now are handled; later ones wait for the next pass.
        int size = m_event_queue.size();

        for (int i = 0; i < size; i++) {
            EventObject event = m_event_queue.poll();

            if (event == null) {
                break;
            }

            try {
                Method method = null;

                if (m_method_lookup.containsKey(event.getClass())) {
                    method = m_method_lookup.get(event.getClass());
                } else {

                    // Takes the simple name up to the last "Event": com.x.CheckAliveEvent gives
                    // CheckAlive, so the handler is processCheckAlive. A name without "Event"
                    // makes substring throw, which ends the thread.
                    String event_type = event.getClass().getName()
                            .substring(event.getClass().getName().lastIndexOf('.') + 1,
                                    event.getClass().getName().lastIndexOf(new String("Event")));

                    String method_name = "process" + event_type;
                    Class<?>[] params = {event.getClass()};
                    // getMethod finds only public methods whose parameter is exactly the event's
                    // runtime class; a handler taking a supertype is not found.
                    method = getClass().getMethod(method_name, params);
                    // Only successful lookups are cached; a missing handler is searched for and
                    // logged again for every event.
                    m_method_lookup.put(event.getClass(), method);
                }

                Object[] args = {event};

                method.invoke(this, args);
            } catch (NoSuchMethodException e) {
                m_sys_log.warn("processEvents: A matching method was not found for " + event.getClass().getName(), e);
            } catch (NullPointerException e) {
                m_sys_log.warn("processEvents: method name was null or specified object is null", e);
            } catch (SecurityException e) {
                m_sys_log.warn("processEvents: Access to method for event " + event.getClass().getName() + " is denied", e);
            } catch (IllegalAccessException e) {
                m_sys_log.warn("processEvents: The method object is inaccessible", e);
            } catch (IllegalArgumentException e) {
                m_sys_log.warn("processEvents: method " + event.getClass().getName() + " is not an instance of class", e);
            } catch (ExceptionInInitializerError e) {
                m_sys_log.warn("processEvents: initialization provoked by event " + event.getClass().getName() + " failed", e);
            } catch (InvocationTargetException e) {
                m_sys_log.warn("processEvents: InvocationTargetException, event " + event.getClass().getName() + " threw an exception:" + e.getMessage(), e);
                // Handler failures stop the thread; every other failure above only logs and drops
                // the event.
                throw new RuntimeException(e);
            }

        }
    }

    /********************************************************************/
    /*     Keep Alive Methods                                           */
    /********************************************************************/

    /**
     * Called to request status of thread
     * <p>
     *
     * @param event IsAlive event
     */
    public void isAlive(CheckAliveEvent event) {
        // Add the event to the Queue.  If the thread is broken it will never return.
        addEvent(event);
    }

    /**
     * Implements the CheckAliveEvent event method.
     * <p>
     * Subclasses may override this to look at
     * logic and update variables.
     *
     * @param event CheckAliveEvent
     */
    public void processCheckAlive(CheckAliveEvent event) {
        // Runs on the event thread, so the flag turns true only after all earlier queued events
        // were handled.
        if (event != null) {
            event.setAlive(true);
        }
    }

    /********************************************************************/
    /*     Runnable Execution Methods                                   */
    /********************************************************************/

    /**
     * Queue the given Runnable to be executed on the selector thread.
     * <p>
     *
     * @param run Runnable to execute on background thread.
     */
    public void runOnThread(Runnable run) {
        addEvent(new ExecRunnableEvent(run));
    }

    public void processExecRunnable(ExecRunnableEvent event) {
        // Runs in queue order on the event thread; an exception from it stops the thread via
        // InvocationTargetException.
        event.getRun().run();
    }

}
