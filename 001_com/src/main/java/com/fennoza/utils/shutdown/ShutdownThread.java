package com.fennoza.utils.shutdown;

import java.util.ArrayList;

/**
 *  Add ShutdownListener's and be the last to know about it.
 *
 */
public class ShutdownThread extends Thread {

    /**
     * Single instance created at class load; the private constructor prevents any other.
     */
    private static ShutdownThread instance = new ShutdownThread();

    private ArrayList<ShutdownListener> m_listeners = new ArrayList<>();

    private ShutdownThread() {}

    /**
     * Call this to add ShutdownListeners
     * @return The ShutdownThread
     */
    public static ShutdownThread getShutdownThread() {
        return instance;
    }

    /**
     * This is called on the shutdown thread, the listeners that have
     * registered will get the call to proccessShutdown();
     */
    @Override
    public void run() {
        for (int i=0; i<m_listeners.size(); i++) {
            // Any Throwable, including Errors, from one listener is dropped so the rest still run,
            // in the order they were added.
            try {
                ShutdownListener l = m_listeners.get(i);
                l.proccessShutdown();
            }
            catch (Throwable e) {}
        }
        // Runs pending finalizers only after every listener has returned.
        System.runFinalization();
    }

    /**
     * add a ShutdownListener
     *
     * @param l ShutdownListener
     */
    public void add(ShutdownListener l) {
        m_listeners.add(l);
    }

    /**
     * Remove a ShutdownListener
     *
     * @param l ShutdownListener to be removed.
     */
    public void remove(ShutdownListener l) {
        m_listeners.remove(l);
    }
}
