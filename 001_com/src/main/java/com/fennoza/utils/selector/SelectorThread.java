/*
 * Runs one thread that alternates between blocking in a NIO Selector and draining the inherited
 * event queue, while other threads register channels, change interest ops, cancel keys and post
 * events. Two semaphores coordinate this: before each select the selector thread takes
 * m_enter_select and then m_in_select, while a caller holds m_enter_select and keeps waking the
 * selector until it can take m_in_select. The caller's task therefore runs while the loop is held
 * out of select. Ready keys go to overridable accept, connect, write and read hooks, and most
 * methods log and return, or throw, while m_selector is null, so initSelector is needed first.
 */
package com.fennoza.utils.selector;

import com.fennoza.utils.events.EventThread;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.EventObject;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

/**
 * This wraps a Selector within an EventThread.
 *
 */
public abstract class SelectorThread
        extends EventThread implements SelectorInterface {

    protected Selector m_selector = null;

    /**
     * Held by the selector thread for the whole of each select call, so a caller that obtains it
     * knows the thread is not blocked in select.
     */
    protected Semaphore m_in_select= new Semaphore(1);

    /**
     * Gate the selector thread passes briefly before taking m_in_select; a caller holding it for a
     * whole task stops the thread from re-entering select until the task ends.
     */
    protected Semaphore m_enter_select= new Semaphore(1);

    public SelectorThread(String thread_name) {
        super(thread_name);
    }

    /**
     * Closes selector and releases resources.
     */
    public void releaseResources() {
        // Stops the loop first so the thread is no longer using the selector when it is closed
        // below.
        if (isRunning()) {
            stop();
        }
        if (m_selector != null) {
            try {
                m_selector.close();
            }
            catch (IOException e) {
                m_sys_log.warn("Closing the Selector threw IOException in releaseResources", e);
            }
            m_selector = null;
        }
        if (m_event_queue != null) {
            m_event_queue.clear();
        }
    }

    protected void initSelector() throws IOException {
        super.initEvents();
        m_selector = Selector.open();
    }

    @Override
    public void run() {
        Thread this_thread = Thread.currentThread();
        try {
            // stop() clears m_thread, which ends this loop after the current pass; each pass
            // handles ready keys first, then queued events.
            while (this_thread == m_thread) {
                processSelect();
                processEvents();
            }
        }
        catch (Exception e) {
            // Any exception or error ends the loop, so the thread exits after logging it and
            // telling the reporter, if one is installed.
            e.printStackTrace(System.err);
            System.err.flush();
            m_sys_log.warn("Selector thread \"" + this + "\" has picked up an exception: " + e + " and is stopping: \"" + e.getMessage() + "\"", e);

            ThreadStatusReporter monitor = ThreadStatusReporter.getInstance();
            if (monitor != null) {
                monitor.reportThreadError(this);
            }
        }
        catch (Error error) {
            error.printStackTrace(System.err);
            System.err.flush();
            m_sys_log.warn("Selector thread \"" + this + "\" has picked up an ERROR: " + error + " and is stopping: \"" + error.getMessage() + "\"", error);

            ThreadStatusReporter monitor = ThreadStatusReporter.getInstance();
            if (monitor != null) {
                monitor.reportThreadError(this);
            }
        }
        m_sys_log.warn("Selector thread " + this + " has stopped.");
    }

    @Override
    public void stop() {
        // A repeated stop, or one made before the thread is alive, returns at once.
        if (m_thread == null || !m_thread.isAlive()) return;
        Thread thread = m_thread;
        m_thread = null;
        // m_thread is cleared before the wakeup so that select returns and the loop test then
        // fails; join waits for that last pass to finish.
        m_selector.wakeup();
        try {
            thread.join();
        }
        catch (InterruptedException e) {
            m_sys_log.warn("InterruptedException stopping SelectorThread");
        }
    }

    @Override
    public void registerChannel(final SelectableChannel channel, final int interest_ops, final Object attachment)
            throws RegisterChannelException {
        if (m_selector == null || channel == null) {
            String msg = "null selector or channel supplied to registerChannel";
            m_sys_log.warn(msg);
            throw new RegisterChannelException(msg);
        }
        try {
            // Registration runs through wakeUpAndDo so it happens while the selector thread is
            // outside select; each listed failure is logged and rethrown unchecked so that it can
            // leave the lambda.
            wakeUpAndDo(() -> {
                try {
                    channel.register(m_selector, interest_ops, attachment);
                }
                catch (ClosedChannelException cce) {
                    String msg1 = "Channel we are trying to register is closed";
                    m_sys_log.warn(msg1, cce);
                    throw new RuntimeException(msg1);
                }
                catch (IllegalBlockingModeException ibme) {
                    String msg1 = "Channel is in blocking mode";
                    m_sys_log.warn(msg1, ibme);
                    throw new RuntimeException(msg1);
                }
                catch (IllegalSelectorException ise) {
                    String msg1 = "Channel was created by different provider to the selector";
                    m_sys_log.warn(msg1, ise);
                    throw new RuntimeException(msg1);
                }
                catch (CancelledKeyException cke) {
                    String msg1 = "Channel already registered and key is cancelled";
                    m_sys_log.warn(msg1, cke);
                    throw new RuntimeException(msg1);
                }
                catch (IllegalArgumentException iae) {
                    String msg1 = "Args to register are not supported";
                    m_sys_log.warn(msg1, iae);
                    throw new RuntimeException(msg1);
                }
            });
        } catch (RuntimeException e) {
            // Any RuntimeException from the task, including those raised above, becomes the
            // checked exception with the same message.
            throw new RegisterChannelException(e.getMessage(), e);
        } catch (InterruptedException e) {
            String msg = "InterruptedException while registering channel.";
            m_sys_log.warn(msg, e);
            // Interruption surfaces as an unchecked RuntimeException, not as
            // RegisterChannelException.
            throw new RuntimeException(msg);
        }
    }

    @Override
    public int getInterestOps(final SelectableChannel channel) {
        if (m_selector == null || channel == null) {
            m_sys_log.warn("null selector or channel supplied to setInterestOps, failing");
            return 0;
        }

        // Reads the key without the handoff; a missing or cancelled key gives 0, the same result
        // as a null argument.
        SelectionKey key = channel.keyFor(m_selector);
        if (key == null || !key.isValid()) return 0;
        return key.interestOps();
    }

    /**
     * Wakes the selector until the select loop is left, then runs the task
     * while the selector thread is held out of select.
     */
    private void wakeUpAndDo(Runnable task) throws InterruptedException {
        m_enter_select.acquire();
        try {
            // Each failed try wakes the selector again and yields; if the thread is not in select
            // yet, the wakeup makes its next select return at once, so the loop ends when the
            // thread releases m_in_select after select.
            while (!m_in_select.tryAcquire()) {
                m_selector.wakeup();
                Thread.yield();
            }
            try {
                task.run();
            } finally {
                m_in_select.release();
            }
        } finally {
            m_enter_select.release();
        }
    }

    @Override
    public void setInterestOps(final SelectableChannel channel, final int interest_ops) {
        if (m_selector == null ||  channel == null){
            m_sys_log.warn("null selector or channel supplied to setInterestOps");
            return;
        }

        // Code running on the selector thread is never inside select, so the key is changed
        // directly without the semaphores.
        if (Thread.currentThread() == m_thread) {
            if (channel != null && m_selector != null) {
                SelectionKey key = channel.keyFor(m_selector);
                if (key == null || !key.isValid()) return;
                key.interestOps(interest_ops);
            }

            return;
        }

        try {
            wakeUpAndDo(() -> {
                if (channel != null && m_selector != null) {
                    SelectionKey key2 = channel.keyFor(m_selector);
                    if (key2 == null || !key2.isValid()) return;
                    key2.interestOps(interest_ops);
                }
            });
        } catch (InterruptedException e) {
            // On interruption the task never runs, so the interest ops stay unchanged.
            m_sys_log.warn("Interrupted exception thrown while setting interest ops.", e);
        }
    }


    @Override
    public void removeChannel(final SelectableChannel channel) {
        if (m_selector == null) {
            m_sys_log.warn("removeChannel failing, Selector is null");
            return;
        }

        if (channel == null) return;

        try {
            wakeUpAndDo(() -> {
                SelectionKey key = channel.keyFor(m_selector);
                if (key == null || !key.isValid()) return;
                // The cancelled key is removed from the selector during its next select.
                key.cancel();
            });
        } catch (InterruptedException e) {
            m_sys_log.warn("InterruptedException thrown while removing channel.", e);
        }
    }

    @Override
    public void addEvent(EventObject e) {
        if (e == null || m_event_queue == null || m_selector == null) {
            return;
        }

        // The wakeup makes a blocked select return so the run loop reaches processEvents; events
        // are silently dropped while the selector or queue is null.
        m_event_queue.add(e);
        m_selector.wakeup();
    }

    protected int getSelectorResult() throws IOException {
        try {
            // m_enter_select is released as soon as m_in_select is held, so a waiting caller can
            // take the gate and begin its wakeup loop while select runs.
            m_enter_select.acquire();
            try {
                m_in_select.acquire();
            } finally {
                m_enter_select.release();
            }

            try {
                // Gives 0 if releaseResources has already cleared the selector.
                if (m_selector == null) return 0;
                return m_selector.select();
            } finally {
                m_in_select.release();
            }
        } catch (InterruptedException e) {
            // Interruption becomes an IOException, which processSelect logs before the loop goes
            // on.
            throw new IOException(e);
        }
    }

    public void wakeup() {
        try {
            // An empty task, so this returns only once the selector thread has left select or was
            // not in it.
            wakeUpAndDo(() -> {});
        } catch (InterruptedException e) {}
    }

    protected void processSelect() {
        try {
            int selected = getSelectorResult();
            // we have keys ready
            if (selected > 0) {
                Iterator it = m_selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey k = (SelectionKey) it.next();
                    if (k != null) {
                        try {
                            // Each test rechecks isValid because a previous handler may have
                            // cancelled the key; the order is accept, connect, write, read.
                            if (k.isValid() && k.isAcceptable()) acceptChannel(k);
                            if (k.isValid() && k.isConnectable()) connectChannel(k);
                            if (k.isValid() && k.isWritable()) writeToChannel(k);
                            if (k.isValid() && k.isReadable()) readFromChannel(k);
                        } catch (CancelledKeyException cke) {
                            // The key was cancelled by another thread after the isValid test.
                            m_sys_log.warn("Selected key was cancelled while being handled", cke);
                        }
                    }

                    // remove the handled key from the selected key set
                    it.remove();
                }
            }
        } catch (IOException ioe) {
            m_sys_log.warn("Failed calling select", ioe);
        }
    }

    /**
     * These hooks do nothing here; a subclass overrides the ones for the operations it registers.
     */
    protected void acceptChannel(SelectionKey key) {}

    protected void connectChannel(SelectionKey key) {}

    protected void readFromChannel(SelectionKey key) {}

    protected void writeToChannel(SelectionKey key) {}
}
