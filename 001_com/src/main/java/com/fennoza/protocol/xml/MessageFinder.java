package com.fennoza.protocol.xml;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects text chunks and splits out each complete message, response or event element, in order
 * of arrival.
 */
public class MessageFinder
{
    //Max size of incoming buffer - if it exceeds this, it'll start to discard old data
    private static final int MAX_SIZE = 1048576;
    
    protected StringBuffer m_buffer = null;
    
    //Keeps the trailing bytes of an incomplete UTF-8 sequence until the next chunk arrives
    private final Utf8ChunkDecoder m_decoder = new Utf8ChunkDecoder();
    
    private static Pattern START_TAG = Pattern.compile("<(message|response|event)", Pattern.CASE_INSENSITIVE);
    
    /**
     * Constructor
     */
    public MessageFinder()
    {
        reset();
    }
    
    /**
     * Reset the finder
     */
    public void reset()
    {
        m_buffer = new StringBuffer();
        m_decoder.reset();
    }
    
    /**
     * Handle new byte buffer data<br>
     * Parses the byte buffer, constructing Objects and firing them as events if found
     *
     * @param data byte buffer to parse
     * @param processor XMLProcessor to send parsed messages out through
     * @exception ParseException thrown if the object could not be parsed, or an incoming message is invalid
     */
    public void handleNewData( ByteBuffer data, XMLProcessor processor ) throws ParseException
    {
        if ( data != null && data.hasRemaining() )
        {
            // Decoding consumes the buffer, leaving its position at the limit.
            handleNewData(m_decoder.decode( data ), processor);
        }
    }

    /**
     * Handle new byte array data<br>
     * Firstly it converts the byte array to a string, and then parses that string as in handleNewData()
     *
     * @param data byte array to parse
     * @param processor XMLProcessor to send parsed messages out through
     * @exception ParseException thrown if the object could not be parsed, or an incoming message is invalid
     * @see #handleNewData(String, XMLProcessor)
     */
    public void handleNewData( byte [] data, XMLProcessor processor ) throws ParseException
    {
        if ( data != null && data.length >= 1 )
        {
            // This overload decodes with the platform default charset, not UTF-8 as the ByteBuffer
            // overload does.
            handleNewData( new String( data, 0, data.length ), processor );
        }
    }
    
    /**
     * Handle new byte array data<br>
     * Firstly it converts the byte array to a string, and then parses that string as in handleNewData()
     *
     * @param data byte array to parse
     * @param offset integer offset to start the data decode from
     * @param len quantity of bytes to decode
     * @param processor XMLProcessor to send parsed messages out through
     * @exception ParseException thrown if the object could not be parsed, or an incoming message is invalid
     * @see #handleNewData(String, XMLProcessor)
     */
    public void handleNewData( byte [] data, int offset, int len, XMLProcessor processor ) throws ParseException
    {
        // Only the array is checked; an offset or len out of range makes the String constructor
        // throw IndexOutOfBoundsException.
        if ( data != null && data.length >= 1 )
        {
            handleNewData( new String( data, offset, len ), processor );
        }
    }
    
    /**
     * Handles new string data a chunk at a time
     * Appends the incoming string to the existing buffer and parse
     * If the buffer grows beyond MAX_SIZE characters, all data except the last MAX_SIZE characters is dropped
     *
     * @param data to parse
     * @param processor XMLProcessor to send parsed messages out through
     * @exception ParseException thrown if the object could not be parsed, or an incoming message is invalid
     * @see #parseData
     */
    public void handleNewData(String data, XMLProcessor processor) throws ParseException
    {
        if (data != null && data.length() >= 1)
        {
            m_buffer.append(data);
            // Keeps only the newest MAX_SIZE chars. For example, at 1,048,580 chars the first 4
            // are deleted. A cut can land inside an element.
            if ( m_buffer.length() > MAX_SIZE )
            {
                int new_start = m_buffer.length() - MAX_SIZE;
                m_buffer.delete( 0, new_start );
            }
            parseData(processor);
        }
    }
    
    /**
     * Parses available data for messages searching for start-tags and the matching end-tag.
     * When a complete message is found, its type is determined and the right parser is called 
     * to parse that message into an Object.
     * 
     * @param processor XMLProcessor to send messages out through
     * @exception ParseException thrown if the object could not be parsed, or an incoming message is invalid
     */
    private void parseData(XMLProcessor processor) throws ParseException
    {
        // Repeats until the buffer is empty or an element still lacks its end tag.
        while ( m_buffer.length() > 0 )
        {
            //Get the next message
            Matcher openTagMatcher = START_TAG.matcher( m_buffer );
            //Message found
            if ( openTagMatcher.find() )
            {
                // The end tag reuses the case of the start tag as written, and indexOf is
                // case-sensitive, so <MESSAGE needs </MESSAGE>. The first end tag found closes the
                // element, with no nesting tracked.
                String endTag = "</" + openTagMatcher.group( 1 ) + ">";
                int end = m_buffer.indexOf( endTag, openTagMatcher.start() );
                if ( end >= 0 )
                {
                    //Determine the type and extract it into a string to be parsed
                    String type = openTagMatcher.group( 1 ).toLowerCase();
                    String xml = m_buffer.substring( openTagMatcher.start(), end + endTag.length() );
                    // Deleting before dispatch drops any text before the start tag. It also means
                    // an element whose parse throws is not retried.
                    m_buffer.delete( 0, end + endTag.length() );
                    // The type is lowercased, so any case of the three names reaches a branch.
                    switch ( type )
                    {
                        case "message":
                            processor.parseMessage( xml );
                            break;
                        case "response":
                            processor.parseResponse( xml );
                            break;
                        case "event":
                            processor.parseEvent( xml );
                            break;
                    }
                }
                //Not found, wait for more data to arrive
                else
                {
                    break;
                }
            }
            //No start tag found - discard
            else
            {
                // With no start tag anywhere, the buffer is cleared, except a trailing "<" plus
                // fewer than 8 chars, which may be a start tag split across chunks.
                int last_open = m_buffer.lastIndexOf( "<" );
                boolean partial = last_open >= 0 && m_buffer.length() - last_open < "<response".length();
                m_buffer.delete( 0, partial ? last_open : m_buffer.length() );
                if ( partial )
                    break;
            }
        }
    }
}
