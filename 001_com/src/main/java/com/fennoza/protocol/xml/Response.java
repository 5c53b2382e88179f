/*
 * Holds one command reply, either built from received text or built locally from a Command or
 * Message. A received reply keeps its MessageParser and raw text, and createCommand builds the
 * command from them on demand. create() picks its text in a fixed order: rebuilt from the command
 * when there is one, else the received text, else a bare error envelope from the command name. The
 * version starts at 200 and is replaced by the command's, the message's or the parser's version,
 * depending on the constructor.
 */
package com.fennoza.protocol.xml;

import com.fennoza.protocol.xml.commands.Command;

/**
 * Wraps a reply to a command, either received and parsed on demand, or built locally. A reply
 * with an error code is sent as &lt;response&gt;&lt;cmd&gt;&lt;error&gt;&lt;code/&gt;&lt;/error&gt;&lt;/cmd&gt;&lt;/response&gt;.
 */
public class Response extends Addressable implements ProtocolUnit, CommandWrapper
{
    protected Command        m_cmd          = null;
    /**
     * Stays 200 only when no command, message or parser supplies a version, because the
     * constructors below overwrite it.
     */
    protected int            m_version      = 200;
    protected MessageParser  m_parser       = null;
    /** Null for a successful reply. */
    protected String         m_error        = null;
    /** Kept for replies to messages whose command could not be built. */
    protected String         m_command_name = null;

    //A raw copy of the original text received for this response
    protected String m_original_text        = null;

    public Response( MessageParser parser, String original_text )
    {
        // Passes a null command so that createCommand builds it later from the parser; to and from
        // are kept in the order the parser reports them.
        this( (Command)null, parser.getTo(), parser.getFrom(), parser.getErrorCode() );

        // Set after delegating, because the delegated constructor reads a version only from a
        // non-null command.
        m_version = parser.getVersion();
        m_parser  = parser;
        m_command_name = parser.getCommandName();
        m_original_text = original_text;
    }

    /**
     * A reply to the message: it goes back to the sender.
     */
    public Response( Message m )
    {
        this( m, null );
    }

    public Response( Message m, String error )
    {
        // The message's sender is passed as this reply's to and its recipient as from, so the two
        // are swapped.
        this( m.getCommand(), m.getFrom(), m.getTo(), error );
        // Replaces the command's version with the message's; the command name is kept so
        // createResponse can still build an error reply when the command is null.
        m_version = m.getVersion();
        m_command_name = m.getCommandName();
    }

    public Response( Command cmd )
    {
        this( cmd, "", "", null );
    }

    public Response( Command cmd, String error )
    {
        this( cmd, "", "", error );
    }

    public Response( Command cmd, String to, String from )
    {
        this( cmd, to, from, null );
    }

    public Response( Command cmd, String to, String from, String error )
    {
        m_cmd   = cmd;
        m_to    = to;
        m_from  = from;
        m_error = error;
        // With a null command the version stays at 200 unless the caller sets it afterwards.
        if( cmd != null )
            m_version = cmd.getVersion();
    }

    public Command getCommand()
    {
        return m_cmd;
    }

    /**
     * Parses the reply only on the first call, error replies included. Any exception comes out
     * wrapped in ParseException.
     */
    public Command createCommand() throws ParseException
    {
        try
        {
            // Once m_cmd is set, whether given or parsed, later calls return it without using the
            // parser; a local reply with no command returns null.
            if( m_cmd == null && m_parser != null )
            {
                Command cmd = XMLProcessor.createCommand( m_parser.getCommandName() );
                cmd.parseReply( m_parser );
                cmd.setVersion( getVersion() );
                // Assigned only after parsing succeeds, so a failed parse leaves m_cmd null and
                // the next call parses again.
                m_cmd = cmd;
            }

            return m_cmd;
        }
        catch( ParseException ex )
        {
            // Rethrown unchanged so that a ParseException from the name lookup or the parse is not
            // wrapped a second time.
            throw ex;
        }
        catch( Exception ex )
        {
            throw new ParseException( ex );
        }
    }

    public String getCommandName()
    {
        // The parser comes first, so a received reply reports the name it arrived with even after
        // createCommand has built a command.
        if( m_parser != null )
            return m_parser.getCommandName();
        if( m_cmd != null )
            return m_cmd.getCommandName();
        return ( m_command_name != null ) ? m_command_name : "";
    }

    /**
     * @return the error code, or null for a successful reply
     */
    public String getError()
    {
        return m_error;
    }

    /**
     * Builds the reply text from the command; without one, an error reply is still built from the
     * command name, and otherwise the received text is used. May be null.
     */
    public String createResponse()
    {
        // A command takes precedence over received text, so after createCommand has run the reply
        // is rebuilt rather than returned as received.
        if( m_cmd != null )
        {
            if( m_error != null )
                return m_cmd.createErrorReply( m_from, m_to, m_error );
            return m_cmd.createReply( m_from, m_to );
        }
        if( m_original_text != null )
            return m_original_text;
        // Only error replies get this fallback; a successful reply with neither a command nor
        // received text yields null.
        if( m_error != null && m_command_name != null && !m_command_name.isEmpty() )
        {
            MessagePrinter printer = new MessagePrinter();
            printer.addOpenXML( "response", m_from, m_to, String.valueOf( m_version ) );
            printer.addOpenCommand( m_command_name );
            printer.addOpenSection( "error" );
            printer.addOpenSection( m_error, true );
            printer.addCloseSection( "error" );
            printer.addCloseCommand();
            printer.addCloseXML( "response" );
            return printer.getMessage();
        }
        return null;
    }

    public String create()
    {
        return createResponse();
    }

    /**
     * Received text wins over rebuilt text.
     */
    public String getOriginalText() throws ParseException
    {
        if( m_original_text != null )
            return m_original_text;
        String text = createResponse();
        // Null means there is no command, no received text and no usable error name; turning it
        // into an exception means callers never get null here.
        if( text == null )
            throw new ParseException( "Couldn't create original text" );
        return text;
    }

    public int getVersion()
    {
        return m_version;
    }

    /**
     * @return the command's sequence number, or -200 when there is no command
     */
    public long getCommandSequenceNumber()
    {
        return ( m_cmd != null ) ? m_cmd.getCommandSequenceNumber() : Command.NOT_SET;
    }
}
