/*
 * Holds the sender, recipient and origin identifier that EventWrapper and Message inherit; all
 * three start null.
 */
package com.fennoza.protocol.xml;

import java.util.UUID;

public class Addressable
{
    protected String m_from = null;
    protected String m_to   = null;
    
    protected UUID m_origin = null;
    
    public String getTo()
    {
        return m_to;
    }

    /**
     * A null argument is ignored, so the recipient can't be cleared here, unlike setOrigin.
     */
    public void setTo( String to )
    {
        if( to != null )
            m_to = to;
    }

    public String getFrom()
    {
        return m_from;
    }

    public void setFrom( String from )
    {
        if( from != null )
            m_from = from;
    }
    
    public UUID getOrigin()
    {
        return m_origin;
    }
    
    public void setOrigin( UUID origin )
    {
        m_origin = origin;
    }
}
