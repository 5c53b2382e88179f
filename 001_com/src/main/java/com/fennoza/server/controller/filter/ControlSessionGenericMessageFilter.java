package com.fennoza.server.controller.filter;

import com.fennoza.protocol.security.access_control.PermissionException;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.server.controller.ControlSession;

/**
 * Default chain for validating messages coming from clients. This interface defines the method
 * required for implementing the Chain of Responsibilty design pattern.
 */
public abstract class ControlSessionGenericMessageFilter
{
    //-------------------
    // instance variables
    //-------------------
    private ControlSessionGenericMessageFilter m_successor;


    //------------------
    // abstract methods
    //------------------
    /**
     * Performs the filter operations.
     *
     * @param message parsed message from encoder
     * @param session the controSession to be filtered
     */
    public abstract void handleFilter(Message message, ControlSession session) throws PermissionException;

    /**
     * Performs the filter operations for process command.
     *
     * @param packet the packet that was received
     * @param session the controSession to be filtered
     */
    public abstract void handleFilter(EventWrapper packet, ControlSession session) throws PermissionException;


    //----------------
    // public methods
    //----------------
    /**
     * Sets the successor filter for the Message. It will be called after this filter is used.
     *
     * @param filter the next filter we are chained to.
     */
    public void setSuccessor(final ControlSessionGenericMessageFilter filter)
    {
        // Adding appends to the end of the chain instead of replacing. For example,
        // a.setSuccessor(b) then a.setSuccessor(c) gives a, b, c.
        if (null == m_successor)
        {
            m_successor = filter;
        }
        else
        {
            // Recurses to the tail, so each filter must be added only once or the chain loops.
            m_successor.setSuccessor(filter);
        }
    }

    /**
     * Calls this filter and then the next in line if we have one.
     */
    public void filter(Message msg, ControlSession session) throws PermissionException
    {
        // Message and EventWrapper share one successor chain, so every filter must handle both
        // kinds.
        handleFilter(msg, session);

        if (null != m_successor)
        {
            m_successor.filter(msg, session);
        }
    }

    /**
     * Calls this filter and then the next in line if we have one.
     */
    public void filter(EventWrapper packet, ControlSession session) throws PermissionException
    {
        // This filter runs before its successors. A throw here stops the packet from reaching the
        // rest of the chain.
        handleFilter(packet, session);

        if (null != m_successor)
        {
            m_successor.filter(packet, session);
        }
    }
}
