/*
 * Wraps one event or command with its addressing, either built locally from an object or received
 * as a MessageParser plus raw text. In the parsed case createEvent builds the object lazily,
 * trying an event first and falling back to a command, then caches it. createEventString and
 * getOriginalText render the wrapped object or return the stored raw text.
 */
package com.fennoza.protocol.xml;

import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.events.Event;

public class EventWrapper extends Addressable implements ProtocolUnit, CommandWrapper
{
    protected Event          m_event       = null;
    protected Command        m_command     = null;
    /**
     * Stays 200 unless the parser constructor copies the parser's version in.
     */
    protected int            m_version     = 200;
    protected MessageParser  m_parser      = null;
    
    //A raw copy of the original text received for this message
    protected String m_original_text = null;
    
    public EventWrapper( MessageParser parser, String original_text )
    {
        // The cast picks the Event overload, since a bare null would match both three-argument
        // constructors.
        this( (Event)null, parser.getTo(), parser.getFrom() );
        m_version = parser.getVersion();
        m_parser  = parser;
        m_original_text = original_text;
    }
    
    public EventWrapper( Event event )
    {
        this( event, "", "" );
    }
    
    public EventWrapper( Event event, String to, String from )
    {
        m_event  = event;
        m_to     = to;
        m_from   = from;
    }
    
    public EventWrapper( Command cmd )
    {
        this( cmd, "", "" );
    }
    
    public EventWrapper( Command cmd, String to, String from )
    {
        m_command = cmd;
        m_to      = to;
        m_from    = from;
    }
    
    /**
     * Copies only event, command and addresses; version returns to 200, and parser, raw text and
     * origin stay null.
     */
    public EventWrapper( EventWrapper eventWrapper )
    {
        m_command = eventWrapper.m_command;
        m_event   = eventWrapper.m_event;
        m_to      = eventWrapper.m_to;
        m_from    = eventWrapper.m_from;
    }
    
    public ProtocolUnit createEvent() throws ParseException
    {
        if ( m_event == null && m_parser != null )
        {
            try
            {
                m_event = XMLProcessor.createEvent( m_parser.getCommandName() );
                m_event.parseEvent( m_parser );
                m_event.setVersion( getVersion() );
            }
            catch( ParseException ex )
            {
                //Not an event - fall back to parsing it as a command below
                m_event = null;
            }
        }
        // Reached only after an event parse failed or found no parser result; a ParseException
        // here is not caught and reaches the caller.
        if ( m_command == null && m_event == null && m_parser != null )
        {
            m_command = XMLProcessor.createCommand( m_parser.getCommandName() );
            m_command.parseMessage( m_parser );
            m_command.setVersion( getVersion() );
        }
        // Later calls skip both parse steps because the fields are now set.
        if ( m_event != null )
        {
            return m_event;
        }
        return m_command;
    }
    
    /**
     * Without raw text, renders the wrapped object and reports a null rendering as ParseException.
     */
    public String getOriginalText() throws ParseException
    {
        if ( m_original_text != null )
        {
            return m_original_text;
        }
        else
        {
            String msg = createEventString();
            if ( msg == null )
            {
                throw new ParseException( "Couldn't create original text" );
            }
            return msg;
        }
    }
    
    public Event getEvent()
    {
        return m_event;
    }
    
    public Command getCommand()
    {
        return m_command;
    }
    
    public String getCommandName()
    {
        // The parser's name wins, even after createEvent has built an object.
        if( m_parser != null )
            return m_parser.getCommandName();
        if( m_event != null )
            return m_event.getCommandName();
        else if( m_command != null )
            return m_command.getCommandName();
        else
            return null;
    }
    
    public String createEventString()
    {
        // Event beats command, and a built object beats raw text, so output is regenerated from
        // parsed fields once createEvent has run.
        if ( m_event != null )
            return m_event.createEvent( m_from, m_to );
        else if ( m_command != null )
            return m_command.createEvent( m_from, m_to );
        else if ( m_original_text != null )
            return m_original_text;
        else
            return null;
    }
    
    public int getVersion()
    {
        return m_version;
    }
    
    public String create()
    {
        return createEventString();
    }
    
    /**
     * Works on a copy, so this wrapper keeps its recipient; a null argument leaves the copied
     * recipient unchanged.
     */
    public EventWrapper withTo(String to)
    {
        EventWrapper result = new EventWrapper(this);
        result.setTo( to );
        return result;
    }
}
