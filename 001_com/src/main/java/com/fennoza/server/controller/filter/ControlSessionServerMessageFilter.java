package com.fennoza.server.controller.filter;

import com.fennoza.protocol.xml.Message;
import com.fennoza.server.licensing.LicenceManager;

/**
 * Default chain for validating messages coming from clients for the server. This interface defines the method
 * required for implementing the Chain of Responsibilty design pattern.
 */
public abstract class ControlSessionServerMessageFilter
{
    //-------------------
    // instance variables
    //-------------------
    private ControlSessionServerMessageFilter m_successor;


    //------------------
    // abstract methods
    //------------------
    /**
     * Performs the filter operations.
     *
     * @param message parsed message from encoder
     * @param licence_manager the licence manager used for the checks
     */
    public abstract void handleFilter(Message message, LicenceManager licence_manager);


    //----------------
    // public methods
    //----------------
    /**
     * Sets the successor filter for the Message. It will be called after this filter is used.
     *
     * @param filter the next filter we are chained to.
     */
    public void setSuccessor(final ControlSessionServerMessageFilter filter)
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
    public void filter(Message msg, LicenceManager licence_manager)
    {
        // The same licence manager goes to every filter in order; a throw stops the rest of the
        // chain.
        handleFilter(msg, licence_manager);

        if (null != m_successor)
        {
            m_successor.filter(msg, licence_manager);
        }
    }
}
