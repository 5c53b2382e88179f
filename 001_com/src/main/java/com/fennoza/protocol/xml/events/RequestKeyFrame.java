package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The RequestKeyFrame class is used to represent the request_key_frame command,
 * which requests a key frame for a stream.
 *
 */
public class RequestKeyFrame extends Event {
    protected String         m_stream = null;
    /**
     * -200 is the index kept when no index is given or parsed.
     */
    protected int            m_stream_index = -200;

    /**
     * Constructor for empty request key frame event
     */
    public RequestKeyFrame() {}

    /**
     * Constructor for the request key frame event
     * @param stream_name 	Name of the stream
     * @param stream_index 	Index of the stream
     */
    public RequestKeyFrame(String stream_name, int stream_index){
        m_stream = stream_name;
        m_stream_index = stream_index;
    }

    /**
     * Constructor for the request key frame event
     * @param stream_index index of the stream
     */
    public RequestKeyFrame(int stream_index) {
        m_stream_index = stream_index;
    }

    /**
     * Only the stream name is cleared; the index keeps its current value, which may not be -200.
     */
    @Override
    public void reset() {
        m_stream = null;
    }
    
    @Override
    public String getCommandName() {
        return "request_key_frame";
    }
    
    @Override
    protected boolean createEvent(MessagePrinter msg) {
        // Both parameters are always written, even while the stream is null or the index is still
        // -200.
        msg.addParameter("stream", m_stream);
        msg.addParameter("stream_idx", m_stream_index);
        return true;
    }
    
    /**
     * Fields are not cleared first, so elements missing from the message keep their previous
     * values. For repeated elements, the last one wins.
     */
    public void parseEvent(MessageParser msg) throws ParseException {
        Node cmd_node = msg.getEventContent();
        NodeList children = msg.getChildNodes(cmd_node);

        for (int i = 0; i < children.getLength(); ++i) {
            Node node = children.item(i);
            String current_node_name = node.getNodeName();

            if (current_node_name.equals("stream")) {
                m_stream = msg.getTextValue(node);
            }
            if (current_node_name.equals("stream_idx")) {
                   // Non-numeric text makes Integer.parseInt throw NumberFormatException. That
                   // exception is unchecked and not a ParseException. For example, "2" sets the
                   // index to 2 and " 2" throws.
                   m_stream_index = Integer.parseInt(msg.getTextValue(node));
            }            
        }
    }

    /**
     * Get the name of the stream
     * @return String that represents the stream name
     */
    public String getStreamName() {
        return m_stream;
    }

    /**
     * Set the name of the stream
     * @param s : String that represents the stream name
     */
    public void setStreamName(String s) {
        this.m_stream = s;
    }

    /**
     * Get the stream index.
     * @return int which represents the stream index
     */
    public int getStreamIndex() {
        return m_stream_index;
    }

    /**
     * Set the stream index.
     * Default value is -200.
     * @param m_stream_index : int which represents the stream index
     */
    public void setStreamIndex(int m_stream_index) {
        this.m_stream_index = m_stream_index;
    }
}
