package com.fennoza.utils.selector;

import com.fennoza.utils.events.EventThread;

/**
 *  Call getInstance() to return the ThreadStatusReporter, this
 *  should return a custom overridden version.
 *
 */
public abstract class ThreadStatusReporter {

    private static ThreadStatusReporter  m_instance = null;

    /**
     * Can return null when no reporter is installed, so callers such as SelectorThread must check
     * before reporting.
     */
    public static ThreadStatusReporter getInstance() {
        return m_instance;
    }

    /**
     * The thread is reporting an unexpected exception.  The reporter should take
     * action to restart the thread.
     *
     * @param thread_reporting The thread reporting the exception, must never be null.
     */
    public abstract void reportThreadError(EventThread thread_reporting);
}
