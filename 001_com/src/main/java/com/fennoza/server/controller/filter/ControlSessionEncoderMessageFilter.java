package com.fennoza.server.controller.filter;

import com.fennoza.protocol.xml.Message;
import com.fennoza.server.controller.ControlSession;

/**
 * Default chain for validating messages coming from clients. This interface defines the method
 * required for implementing the Chain of Responsibilty design pattern.
 */
public abstract class ControlSessionEncoderMessageFilter
{
    //-------------------
    // instance variables
    //-------------------
    private ControlSessionEncoderMessageFilter m_successor;


    //------------------
    // abstract methods
    //------------------
    /**
     * Performs the filter operations.
     *
     * @param message parsed message from encoder
     * @param session the controSession to be filtered
     */
    public abstract void handleFilter(Message message, ControlSession session);


    //----------------
    // public methods
    //----------------
    /**
     * Sets the successor filter for the Message. It will be called after this filter is used.
     *
     * @param filter the next filter we are chained to.
     */
    public void setSuccessor(final ControlSessionEncoderMessageFilter filter)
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
    public void filter(Message msg, ControlSession session)
    {
        // This filter runs before its successors. Rejection is by throwing, which stops the rest
        // of the chain.
        handleFilter(msg, session);

        if (null != m_successor)
        {
            m_successor.filter(msg, session);
        }
    }
}
