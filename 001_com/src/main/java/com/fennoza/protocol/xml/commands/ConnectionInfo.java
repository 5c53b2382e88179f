/*
 * Carries the connection_info command. The request is an optional type filter, an optional
 * connection filter and a bandwidth-only flag. The reply is a list of video streams, each with one
 * incoming and any number of outgoing connections, plus a list of data channels, each with its
 * connections. Parsing walks the reply tree through handleVideoItem, handleDataItem and the shared
 * handleConnectionData. Building the reply goes through printItem, which reads m_bw_only to decide
 * how much of each connection to write.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.protocol.xml.data.DataConnectionData;
import com.fennoza.protocol.xml.data.VideoConnectionData;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is an EVS protocol 'connection_info' command class.
 */
public class ConnectionInfo extends Command {

    // options
    protected String m_type = null;
    /**
     * Request filters, where null means the filter is not set.
     */
    protected String m_connection = null;
    /**
     * When true, printItem writes only component_name, inc_bw and out_bw for each connection.
     */
    protected boolean m_bw_only = false;

    // response
    protected List<VideoConnectionData> m_video_conns = null;
    protected List<DataConnectionData> m_data_conns = null;

    @Override
    public void reset() {
        // Unlike the initial null values, reset leaves the two reply lists empty but non-null.
        m_type = null;
        m_connection = null;
        m_bw_only = false;
        m_video_conns = new LinkedList<VideoConnectionData>();
        m_data_conns = new LinkedList<DataConnectionData>();
    }

    @Override
    public String getMessagePurpose() {
        return("Retrieving a list of connected users");
    }

    @Override
    public String getCommandName() {
        return("connection_info");
    }

    @Override
    protected boolean createMessage(MessagePrinter printer) {
        printer.addParameter("type", m_type);
        printer.addParameter("connection", m_connection);
        // Written only when set, because parseMessage treats the mere presence of a bw_only tag as
        // true and reads no value from it.
        if (m_bw_only) printer.addOpenSection("bw_only", null, true);
        return(true);
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException {
        Node item;
        String tag;
        NodeList items = parser.getChildNodes(parser.getMessageContent());

        // Child nodes are not filtered by type. A text node's name matches none of the tags, so it
        // is simply ignored.
        for(int i=0; i<items.getLength(); i++) {
            item = items.item(i);
            tag = item.getNodeName();
            if(tag.equals("type")) m_type = parser.getTextValue(item);
            if(tag.equals("connection")) m_connection = parser.getTextValue(item);
            if(tag.equals("bw_only")) m_bw_only = true;
        }
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException {
        Node item;
        String tag;
        NodeList items = parser.getChildNodes(parser.getReplyContent());

        for(int i=0; i<items.getLength(); i++) {
            item = items.item(i);
            tag = item.getNodeName();
            if(tag.equals("video")) handleVideoItem(parser, item);
            if(tag.equals("data")) handleDataItem(parser, item);
        }
    }

    /**
     * Builds one video stream entry. The name must come before incoming and outgoing in document
     * order, because data.name is read at the moment each connection is parsed. If <incoming>
     * comes first, its associated_stream is not set from the name.
     */
    protected void handleVideoItem(MessageParser parser, Node contents) throws ParseException {
        Node item;
        String tag;
        NodeList items = parser.getChildNodes(contents);
        VideoConnectionData data = new VideoConnectionData();

        for(int i=0; i<items.getLength(); i++) {
            item = items.item(i);
            tag = item.getNodeName();

            if(tag.equals("name")) data.name = parser.getTextValue(item);
            // A stream has a single incoming slot, so a second incoming tag replaces the first.
            if(tag.equals("incoming")) data.incoming = handleConnectionData(parser, item, data.name);
            // Outgoing connections are appended in document order.
            if(tag.equals("outgoing")) data.outgoing.add(handleConnectionData(parser, item, data.name));
        }

        // Created here when needed, because parseReply can run on an instance where reset was
        // never called.
        if(m_video_conns == null) m_video_conns = new LinkedList<VideoConnectionData>();
        m_video_conns.add(data);
    }

    /**
     * Fills one ConnectionData from its child tags, skipping non-element nodes. Numeric tags go
     * through parseInt, except connection_timestamp, which uses parseLong. Tags that do not appear
     * keep the field values the new ConnectionData starts with.
     */
    protected ConnectionData handleConnectionData(MessageParser parser, Node contents, String stream) throws ParseException {
        Node item;
        String tag;
        NodeList items = parser.getChildNodes(contents);
        ConnectionData connection = new ConnectionData();
        for(int i=0; i<items.getLength(); i++) {
            item = items.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                tag = item.getNodeName();

                if (tag.equals("component_name")) connection.name = parser.getTextValue(item);
                if (tag.equals("username")) connection.username = parser.getTextValue(item);
                if (tag.equals("role")) connection.role = parser.getTextValue(item);
                if (tag.equals("state")) connection.state = parser.getTextValue(item);
                if (tag.equals("transport")) connection.transport = parser.getTextValue(item);
                if (tag.equals("remote_address")) connection.remote_address = parser.getTextValue(item);
                if (tag.equals("remote_port")) connection.remote_port = parseInt(parser.getTextValue(item));
                if (tag.equals("local_address")) connection.local_address = parser.getTextValue(item);
                if (tag.equals("local_port")) connection.local_port = parseInt(parser.getTextValue(item));
                if (tag.equals("connected_time")) connection.connected_time = parseInt(parser.getTextValue(item));
                if (tag.equals("connection_timestamp")) connection.connection_timestamp = parseLong(parser.getTextValue(item));
                if (tag.equals("inc_bw")) connection.inc_bw = parseInt(parser.getTextValue(item));
                if (tag.equals("out_bw")) connection.out_bw = parseInt(parser.getTextValue(item));
                if (tag.equals("total_sent")) connection.total_sent = parseInt(parser.getTextValue(item));
                if (tag.equals("total_rcvd")) connection.total_rcvd = parseInt(parser.getTextValue(item));
                if (tag.equals("encryption")) connection.encryption = parser.getTextValue(item);
            }
        }

        // The stream or channel name is copied into associated_stream only when one is known. A
        // null name leaves that field untouched.
        if(stream != null) {
            connection.associated_stream = stream;
        }

        return(connection);
    }

    /**
     * Builds one data channel entry. As with video, the name must come before the connection tags
     * for it to be attached to them.
     */
    protected void handleDataItem(MessageParser parser, Node contents) throws ParseException {
        Node item;
        String tag;
        NodeList items = parser.getChildNodes(contents);
        DataConnectionData data = new DataConnectionData();

        for(int i=0; i<items.getLength(); i++) {
            item = items.item(i);
            tag = item.getNodeName();

            if(tag.equals("name")) data.name = parser.getTextValue(item);
            if(tag.equals("purpose")) data.purpose = parser.getTextValue(item);
            if(tag.equals("connection")) data.connections.add(handleConnectionData(parser, item, data.name));
        }

        // Created here when needed, for the same reason as the video list.
        if(m_data_conns == null) m_data_conns = new LinkedList<DataConnectionData>();
        m_data_conns.add(data);
    }

    /**
     * Writes all video sections first, then all data sections. A list that is null is skipped
     * entirely.
     */
    @Override
    protected boolean createReply(MessagePrinter printer) {
        Iterator<VideoConnectionData> i;
        Iterator<DataConnectionData> j;
        Iterator<ConnectionData> k;
        VideoConnectionData v;
        DataConnectionData t;
        ConnectionData c;

        if(m_video_conns != null) {
            for(i=m_video_conns.iterator(); i.hasNext(); ) {
                v = i.next();
                printer.addOpenSection("video");
                printer.addParameter("name", v.name);
                // printItem returns without writing anything when incoming is null, so a stream
                // with no incoming connection gets no incoming section.
                printItem(printer, "incoming", v.incoming);
                for(int n=0; n<v.outgoing.size(); n++) {
                    printItem(printer, "outgoing", v.outgoing.elementAt(n));
                }
                printer.addCloseSection("video");
            }
        }

        if(m_data_conns != null) {
            for(j=m_data_conns.iterator(); j.hasNext(); ) {
                t = j.next();
                printer.addOpenSection("data");
                printer.addParameter("name", t.name);
                printer.addParameter("purpose", t.purpose);
                for(k=t.connections.iterator(); k.hasNext(); ) {
                    c = k.next();
                    printItem(printer, "connection", c);
                }
                printer.addCloseSection("data");
            }
        }

        return(true);
    }

    protected String sanitize(String address) {
        // drop everything up to and including the first '/'
        String s = address;
        int slash = s.indexOf('/');
        if (slash != -1) {
            s = s.substring(slash + 1);
        }
        // drop everything from the first ':' on
        int colon = s.indexOf(':');
        if (colon != -1) {
            s = s.substring(0, colon);
        }

        return s;
    }

    /**
     * Accepts any Object but casts it to ConnectionData. Passing null writes nothing.
     */
    protected void printItem(MessagePrinter printer, String section, Object o)  {
        if(o == null) return;

        ConnectionData data = (ConnectionData)o;

        printer.addOpenSection(section);
        printer.addParameter("component_name", data.name);
        // In bandwidth-only mode, identity, address, timing and byte-count fields are all left
        // out.
        if(!m_bw_only) {
            printer.addParameter("username", data.username);
            printer.addParameter("role", data.role);
            printer.addParameter("state", data.state);
            printer.addParameter("transport", data.transport);

            // Only the remote address is passed through sanitize. The local address is written as
            // stored.
            printer.addParameter("remote_address", sanitize(data.remote_address));
            printer.addParameter("remote_port", data.remote_port);

            printer.addParameter("local_address", data.local_address);
            printer.addParameter("local_port", data.local_port);
            printer.addParameter("connected_time", data.connected_time);
            printer.addParameter("connection_timestamp", data.connection_timestamp);
            printer.addParameter("encryption", data.encryption);

            printer.addParameter("total_sent", data.total_sent);
            printer.addParameter("total_rcvd", data.total_rcvd);
        }

        // Bandwidth figures are written in both modes, after the other fields.
        printer.addParameter("inc_bw", data.inc_bw);
        printer.addParameter("out_bw", data.out_bw);
        printer.addCloseSection(section);
    }

    public String getDesiredType() {
        return(m_type);
    }

    public void setDesiredType(String type) {
        m_type = type;
    }

    public String getDesiredConnection() {
        return(m_connection);
    }

    public void setDesiredConnection(String connection) {
        m_connection = connection;
    }

    public boolean isBandwidthOnly() {
        return(m_bw_only);
    }

    public void setBandwidthOnly(boolean bw_only) {
        m_bw_only = bw_only;
    }

    public void setDataConnections(List<DataConnectionData> data) {
        m_data_conns = data;
    }

    public void setVideoConnections(List<VideoConnectionData> data) {
        m_video_conns = data;
    }

    public List<DataConnectionData> getDataConnections() {
        return(m_data_conns);
    }

    public List<VideoConnectionData> getVideoConnections() {
        return(m_video_conns);
    }
}
