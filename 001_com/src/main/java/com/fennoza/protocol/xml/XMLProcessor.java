/*
 * Feeds text or UTF-8 bytes to a MessageFinder, which calls back parseMessage, parseResponse or
 * parseEvent once for each complete element. Each callback parses its element, wraps it together
 * with its raw text, and appends it to a FIFO queue that getNext drains. The static methods map
 * wire names to classes by reflection; Response.createCommand relies on them to build commands
 * lazily.
 */
package com.fennoza.protocol.xml;

import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.events.Event;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Turns the control stream of one connection into protocol units. Input may arrive in pieces of
 * any size: the MessageFinder keeps the unfinished part until the rest arrives. Whole messages,
 * responses and events are queued in arrival order and taken with getNext().
 */
public class XMLProcessor
{
    private static final String COMMAND_PACKAGE = "com.fennoza.protocol.xml.commands.";
    private static final String EVENT_PACKAGE   = "com.fennoza.protocol.xml.events.";

    /** Wire names whose class name is not the CamelCase form of the name. */
    private static final Map<String, String> CLASS_NAMES = new HashMap<String, String>();
    static
    {
        CLASS_NAMES.put( "ptz_control", "PTZControl" );
        CLASS_NAMES.put( "get_preset_info", "GetCameraPresetInfo" );
        CLASS_NAMES.put( "deepsleep_checkin", "DeepSleepCheckin" );
        CLASS_NAMES.put( "DeepSleep", "EncoderDeepSleep" );
    }

    /**
     * Holds the partial-element state, so one processor must serve exactly one stream; feeding it
     * two streams would mix their fragments.
     */
    protected MessageFinder            m_finder = new MessageFinder();
    protected LinkedList<ProtocolUnit> m_units  = new LinkedList<ProtocolUnit>();

    public XMLProcessor()
    {
    }

    public void parseString( String data ) throws ParseException
    {
        m_finder.handleNewData( data, this );
    }

    /**
     * The bytes are UTF-8 text.
     */
    public void parseBytes( byte[] data ) throws ParseException
    {
        // A null array is ignored rather than rejected.
        if( data != null )
            parseBytes( data, 0, data.length );
    }

    /**
     * A zero or negative length is ignored; a range outside the array makes ByteBuffer.wrap throw
     * IndexOutOfBoundsException.
     */
    public void parseBytes( byte[] data, int offset, int length ) throws ParseException
    {
        // The finder keeps an incomplete character at the end of a chunk until the next one.
        if( data != null && length > 0 )
            m_finder.handleNewData( ByteBuffer.wrap( data, offset, length ), this );
    }

    /**
     * @return the next whole unit received, or null when none is waiting
     */
    public ProtocolUnit getNext()
    {
        return m_units.poll();
    }

    /**
     * Called by the MessageFinder with a whole &lt;message&gt; element.
     */
    public void parseMessage( String xml ) throws ParseException
    {
        // The parse runs before the add, so a unit that fails to parse is never queued and the
        // exception goes back through the finder.
        m_units.add( new Message( new MessageParser().beginParseData( xml ), xml ) );
    }

    /**
     * Called by the MessageFinder with a whole &lt;response&gt; element.
     */
    public void parseResponse( String xml ) throws ParseException
    {
        m_units.add( new Response( new MessageParser().beginParseData( xml ), xml ) );
    }

    /**
     * Called by the MessageFinder with a whole &lt;event&gt; element.
     */
    public void parseEvent( String xml ) throws ParseException
    {
        m_units.add( new EventWrapper( new MessageParser().beginParseData( xml ), xml ) );
    }

    /**
     * Creates the command class for a wire name, e.g. get_settings gives commands.GetSettings.
     *
     * @throws ParseException if no concrete command has that name
     */
    public static Command createCommand( String name ) throws ParseException
    {
        return create( COMMAND_PACKAGE, name, Command.class, "command" );
    }

    /**
     * Creates the event class for a wire name, e.g. keep_alive gives events.KeepAlive.
     *
     * @throws ParseException if no concrete event has that name
     */
    public static Event createEvent( String name ) throws ParseException
    {
        return create( EVENT_PACKAGE, name, Event.class, "event" );
    }

    /**
     * Converts a wire name to its class name: snake_case becomes CamelCase (get_settings gives
     * GetSettings), apart from a few names that are mapped directly.
     */
    public static String convert2ClassName( String name )
    {
        // Null maps to null, though create never passes null because it checks the name first.
        if( name == null )
            return null;

        String alias = CLASS_NAMES.get( name );
        if( alias != null )
            return alias;

        // Underscores are dropped and the following character is upper-cased, while other
        // characters are copied as they are: keep__alive gives KeepAlive, a trailing underscore
        // vanishes, and getSettings gives GetSettings.
        StringBuilder result = new StringBuilder( name.length() );
        boolean upper = true;
        for( int i = 0; i < name.length(); i++ )
        {
            char c = name.charAt( i );
            if( c == '_' )
            {
                upper = true;
            }
            else
            {
                result.append( upper ? Character.toUpperCase( c ) : c );
                upper = false;
            }
        }
        return result.toString();
    }

    private static <T> T create( String pkg, String name, Class<T> type, String kind ) throws ParseException
    {
        if( name == null || name.isEmpty() )
            throw new ParseException( "No " + kind + " name" );

        try
        {
            Class<?> clazz = Class.forName( pkg + convert2ClassName( name ) );
            // A class that exists in the package but has the wrong type is rejected before any
            // instance is made.
            if( !type.isAssignableFrom( clazz ) )
                throw new ParseException( "Unknown " + kind + ": " + name );
            // Needs an accessible no-argument constructor; an abstract class or a non-public
            // constructor throws a reflective exception, which is converted below.
            return type.cast( clazz.getDeclaredConstructor().newInstance() );
        }
        catch( ReflectiveOperationException | LinkageError ex )
        {
            throw new ParseException( "Unknown " + kind + ": " + name, ex );
        }
    }
}
