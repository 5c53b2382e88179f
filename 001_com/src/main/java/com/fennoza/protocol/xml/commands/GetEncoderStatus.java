/*
 * Wraps one EncoderStatusQuery that carries the whole payload in every direction: the message, the
 * reply and the error reply are all written by the query's own createXML. Both parse methods hand
 * the matching content node to its parseXML, so the query is filled in place.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.domain.EncoderStatusQuery;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

public class GetEncoderStatus extends Command
{
    private EncoderStatusQuery m_query;

    public GetEncoderStatus() {
        super();

        // Protocol version of this command
        m_version = 200;
    }

    @Override
    public void reset() {
        // Replaces the query instead of nulling it, so the three create methods, which call
        // m_query without a check, still have an object to write after a reset.
        m_query = new EncoderStatusQuery();
    }

    @Override
    public String getMessagePurpose() {
        return "Retrieving the status of the encoder";
    }

    @Override
    public String getCommandName() {
        return "get_encoder_status";
    }

    @Override
    protected boolean createReply(MessagePrinter printer) {
        m_query.createXML(printer);
        return true;
    }

    @Override
    protected boolean createErrorReply(MessagePrinter printer) {
        m_query.createXML(printer);
        return true;
    }

    @Override
    protected boolean createMessage(MessagePrinter printer) {
        m_query.createXML(printer);
        return true;
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException {
        // Covers an instance whose query was set to null, so parseXML always has an object to
        // fill.
        if (m_query == null)
            m_query = new EncoderStatusQuery();
        m_query.parseXML(parser.getReplyContent());
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException {
        if (m_query == null)
            m_query = new EncoderStatusQuery();
        m_query.parseXML(parser.getMessageContent());
    }

    public EncoderStatusQuery getQuery()
    {
        return m_query;
    }

    public void setQuery(EncoderStatusQuery query)
    {
        m_query = query;
    }
}
