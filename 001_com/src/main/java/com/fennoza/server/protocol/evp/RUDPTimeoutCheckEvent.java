/*
 * Event that carries an RUDP channel and a sequence number along with its source; the source is
 * also kept as m_parent, so getParent returns the same object as getSource.
 */
package com.fennoza.server.protocol.evp;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.udp.RUDPChannel;

import java.util.EventObject;

public class RUDPTimeoutCheckEvent extends EventObject {
    protected Object m_parent;
    protected RUDPChannel m_channel;
    protected SequenceNumber m_seq;

    public RUDPTimeoutCheckEvent(Object source, RUDPChannel channel, SequenceNumber seq) {
        super(source);
        m_parent = source;
        m_channel = channel;
        m_seq = seq;
    }

    public Object getParent() {
        return (m_parent);
    }
    public RUDPChannel getChannel() {
        return (m_channel);
    }
    public SequenceNumber getSeq() {
        return (m_seq);
    }
}
