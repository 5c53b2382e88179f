/*
 * Wraps one command with its addressing, either built from a Command or received as a
 * MessageParser plus raw text. createCommand builds and caches the command from the parser on
 * first call; createMessage and getOriginalText render it or fall back to the stored text.
 */
package com.fennoza.protocol.xml;

import com.fennoza.protocol.xml.commands.Command;

public class Message extends Addressable implements ProtocolUnit, CommandWrapper
{
    protected Command        m_cmd         = null;
    protected int            m_version     = 200;
    protected MessageParser  m_parser      = null;
    
    //A raw copy of the original text received for this message
    protected String m_original_text       = null;
    
    public Message( MessageParser parser, String original_text )
    {
        // The cast fixes the argument type as Command for the three-argument constructor.
        this( (Command)null, parser.getTo(), parser.getFrom() );
        
        m_version = parser.getVersion();
        m_parser  = parser;
        m_original_text = original_text;
    }
    
    public Message( Command cmd )
    {
        this( cmd, "", "" );
    }
    
    public Message( Command cmd, String to, String from )
    {
        m_cmd  = cmd;
        m_to   = to;
        m_from = from;
    }
    
    public Command getCommand()
    {
        return m_cmd;
    }
    
    /**
     * Any exception while building, runtime ones included, surfaces as ParseException; once built,
     * the command is returned without reparsing.
     */
    public Command createCommand() throws ParseException
    {
        try
        {
            if( m_cmd == null && m_parser != null )
            {
                m_cmd = XMLProcessor.createCommand( m_parser.getCommandName() );
                m_cmd.parseMessage( m_parser );
                m_cmd.setVersion( getVersion() );
            }
            
            return m_cmd;
        }
        catch (Exception ex)
        {
            throw new ParseException( ex );
        }
    }
    
    public String getCommandName()
    {
        if( m_parser != null )
            return m_parser.getCommandName();
        // Returns an empty string, not null, when nothing is wrapped.
        return ( m_cmd != null ) ? m_cmd.getCommandName() : "";
    }
    
    public String createMessage()
    {
        // A built command is rendered in preference to the raw text; with neither, an empty string
        // comes back.
        if ( m_cmd != null )
            return m_cmd.createMessage( m_from, m_to );
        else if ( m_original_text != null )
            return m_original_text;
        else
            return "";
    }
    
    public String create()
    {
        return createMessage();
    }
    
    public String getOriginalText() throws ParseException
    {
        // Raw text comes first here, the reverse of createMessage.
        if ( m_original_text != null )
            return m_original_text;
        else if( m_cmd != null )
            return m_cmd.createMessage( m_from, m_to );
        else
            throw new ParseException( "Couldn't create original text" );
    }
    
    public int getVersion()
    {
        return m_version;
    }
    
    /**
     * Only delegates to Object.finalize, adding no cleanup.
     */
    @Override protected void finalize() throws Throwable
    {
        super.finalize();
    }
}
