/*
 * Writes a protocol message as indented XML text into m_buffer, one call per element, and
 * getMessage returns what has been written so far. The caller must pair open and close calls:
 * m_depth counts unclosed tags for indentation, and m_commands holds only command names, so
 * addCloseCommand needs no name but sections and the root must be closed by name. Text values are
 * escaped, CDATA is split where needed, and DOM elements can be copied back in with
 * addParameter(Node). Element names are written as given, without escaping.
 */
package com.fennoza.protocol.xml;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the text of one protocol unit. Each element goes on its own line, indented two spaces per
 * level, with single-quoted attributes, the layout of the priming strings in Deflate4XMLCompress:
 * <pre>
 * &lt;message from='a' to='b' version='200'&gt;
 *   &lt;hello&gt;
 *     &lt;name&gt;x&lt;/name&gt;
 *   &lt;/hello&gt;
 * &lt;/message&gt;
 * </pre>
 * A null string value leaves its parameter out, unless the caller asks for it to be written
 * anyway; numbers are always written, so -200 appears as is.
 */
public class MessagePrinter
{
    private static final String INDENT = "  ";

    /**
     * Output builds up across calls and nothing resets it, so one printer builds one message.
     */
    protected StringBuilder m_buffer = new StringBuilder();
    /**
     * Number of open tags not yet closed; each level puts INDENT before a line.
     */
    protected int m_depth = 0;
    /** Names of the open commands, innermost first, for addCloseCommand. */
    protected Deque<String> m_commands = new ArrayDeque<String>();

    public MessagePrinter()
    {
    }

    /**
     * @return the text written so far
     */
    public String getMessage()
    {
        return m_buffer.toString();
    }

    /**
     * Opens the root element. Null attributes are left out, so a hello may be just
     * &lt;message version='200'&gt;.
     */
    public void addOpenXML( String root, String from, String to, String version )
    {
        // Attributes are always written in the order from, to, version, whatever order the caller
        // has in mind.
        StringBuilder attrs = new StringBuilder();
        appendAttribute( attrs, "from", from );
        appendAttribute( attrs, "to", to );
        appendAttribute( attrs, "version", version );
        openTag( root, attrs.toString(), false );
    }

    public void addCloseXML( String root )
    {
        closeTag( root );
    }

    public void addOpenCommand( String name )
    {
        addOpenCommand( name, null, false );
    }

    public void addOpenCommand( String name, Map<String, String> attributes )
    {
        addOpenCommand( name, attributes, false );
    }

    /**
     * @param empty true writes a self-closed element, which takes no addCloseCommand
     */
    public void addOpenCommand( String name, Map<String, String> attributes, boolean empty )
    {
        openTag( name, attributes( attributes ), empty );
        // A self-closed command is not pushed, so a later addCloseCommand closes the enclosing
        // command instead.
        if( !empty )
            m_commands.push( name );
    }

    /**
     * Closes the most recently opened command.
     */
    public void addCloseCommand()
    {
        // With no open command this does nothing, instead of writing a stray close tag.
        if( !m_commands.isEmpty() )
            closeTag( m_commands.pop() );
    }

    public void addOpenSection( String name )
    {
        addOpenSection( name, null, false );
    }

    /**
     * @param empty true writes &lt;name/&gt;, which takes no addCloseSection
     */
    public void addOpenSection( String name, boolean empty )
    {
        addOpenSection( name, null, empty );
    }

    public void addOpenSection( String name, Map<String, String> attributes, boolean empty )
    {
        // Sections are not pushed on m_commands, so an addCloseCommand while a section is open
        // closes the command's tag, not the section's.
        openTag( name, attributes( attributes ), empty );
    }

    public void addCloseSection( String name )
    {
        closeTag( name );
    }

    public void addParameter( String name, String value )
    {
        addParameter( name, value, null, false );
    }

    /**
     * @param always true writes an empty element for a null value instead of leaving it out
     */
    public void addParameter( String name, String value, boolean always )
    {
        addParameter( name, value, null, always );
    }

    public void addParameter( String name, String value, Map<String, String> attributes )
    {
        addParameter( name, value, attributes, false );
    }

    /**
     * Text is escaped, except a value that is already a whole CDATA section (as
     * XMLUtils.bytesToXML makes), which is written unchanged.
     */
    public void addParameter( String name, String value, Map<String, String> attributes, boolean always )
    {
        if( value == null && !always )
            return;

        // A null value reaches this point only when always is true and becomes an empty element,
        // <name></name>. The CDATA test looks only at the two ends: a<b becomes a&lt;b, while
        // <![CDATA[a<b]]> passes through as it is.
        String text;
        if( value == null )
            text = "";
        else if( value.startsWith( "<![CDATA[" ) && value.endsWith( "]]>" ) )
            text = value;
        else
            text = escape( value, false );

        writeLeaf( name, attributes( attributes ), text );
    }

    public void addParameter( String name, int value )
    {
        // Primitive values are never left out; an int -200 writes <name>-200</name>.
        writeLeaf( name, "", Integer.toString( value ) );
    }

    public void addParameter( String name, long value )
    {
        writeLeaf( name, "", Long.toString( value ) );
    }

    public void addParameter( String name, double value )
    {
        // Uses the Double.toString format, so 0.5 writes 0.5 but ten million writes 1.0E7.
        writeLeaf( name, "", Double.toString( value ) );
    }

    public void addParameter( String name, boolean value )
    {
        writeLeaf( name, "", Boolean.toString( value ) );
    }

    /**
     * A null Boolean is left out.
     */
    public void addParameter( String name, Boolean value )
    {
        if( value != null )
            addParameter( name, value.booleanValue() );
    }

    /**
     * Writes a DOM element back, with its attributes, children and text.
     */
    public void addParameter( Node node )
    {
        // Text, comments and other non-element nodes are skipped; in the recursion below this also
        // drops the whitespace between children.
        if( node == null || node.getNodeType() != Node.ELEMENT_NODE )
            return;

        String attrs = attributes( node.getAttributes() );
        NodeList children = node.getChildNodes();
        boolean has_elements = false;
        for( int i = 0; i < children.getLength(); i++ )
        {
            if( children.item( i ).getNodeType() == Node.ELEMENT_NODE )
                has_elements = true;
        }

        // An element with element children is written as an open and close pair, and each child is
        // copied recursively; text lying between those child elements is not written.
        if( has_elements )
        {
            openTag( node.getNodeName(), attrs, false );
            for( int i = 0; i < children.getLength(); i++ )
                addParameter( children.item( i ) );
            closeTag( node.getNodeName() );
        }
        else
        {
            // A leaf keeps its text in document order, with CDATA re-wrapped through cdata and
            // plain text escaped; e.g. text a&b followed by CDATA x gives a&amp;b<![CDATA[x]]>.
            StringBuilder text = new StringBuilder();
            for( int i = 0; i < children.getLength(); i++ )
            {
                Node child = children.item( i );
                if( child.getNodeType() == Node.CDATA_SECTION_NODE )
                    text.append( cdata( child.getNodeValue() ) );
                else if( child.getNodeType() == Node.TEXT_NODE )
                    text.append( escape( child.getNodeValue(), false ) );
            }
            writeLeaf( node.getNodeName(), attrs, text.toString() );
        }
    }

    /**
     * Writes 1 as true and 0 as false; any other value (such as -200, not set) is left out.
     */
    public void addParameterAsBool( String name, int value )
    {
        // E.g. 1 writes true, 0 writes false and -200 writes nothing.
        if( value == 1 )
            addParameter( name, true );
        else if( value == 0 )
            addParameter( name, false );
    }

    /**
     * Writes the byte as a number from 0 to 255.
     */
    public void addParameterAsUnsigned( String name, byte value )
    {
        // Masking turns the signed byte into an int from 0 to 255 before the int overload runs;
        // e.g. (byte) -1 writes 255.
        addParameter( name, value & 0xFF );
    }

    /**
     * Writes &lt;name&gt;&lt;![CDATA[value]]&gt;&lt;/name&gt;; a null value is left out.
     */
    public void addCDataParameter( String name, String value )
    {
        if( value == null )
            return;
        // E.g. a]]>b is written as <![CDATA[a]]]]><![CDATA[>b]]>, which reads back as a]]>b.
        writeLeaf( name, "", cdata( value ) );
    }

    /**
     * Writes &lt;name&gt;&lt;key&gt;value&lt;/key&gt;...&lt;/name&gt;. A null map is left out.
     */
    public void sectionForMap( String name, Map<String, String> map )
    {
        if( map == null )
            return;
        // An empty map still writes the open and close tags of the section.
        addOpenSection( name );
        for( Map.Entry<String, String> entry : map.entrySet() )
            addParameter( entry.getKey(), entry.getValue(), true );
        addCloseSection( name );
    }

    /**
     * Appends ready-made XML unchanged.
     */
    public void addXML( String xml )
    {
        // Appended without indentation, line break or any change to m_depth, so the caller
        // supplies its own layout.
        if( xml != null )
            m_buffer.append( xml );
    }

    private void openTag( String name, String attrs, boolean empty )
    {
        indent();
        m_buffer.append( '<' ).append( name ).append( attrs );
        // A self-closed tag leaves the depth unchanged, because no close call will follow it.
        if( empty )
        {
            m_buffer.append( "/>\n" );
        }
        else
        {
            m_buffer.append( ">\n" );
            m_depth++;
        }
    }

    private void closeTag( String name )
    {
        // The depth drops before indenting so the close tag lines up with its open tag. The floor
        // at zero keeps an extra close from making the depth negative.
        if( m_depth > 0 )
            m_depth--;
        indent();
        m_buffer.append( "</" ).append( name ).append( ">\n" );
    }

    private void writeLeaf( String name, String attrs, String text )
    {
        // A leaf opens and closes on one line, so it never touches m_depth.
        indent();
        m_buffer.append( '<' ).append( name ).append( attrs ).append( '>' )
            .append( text )
            .append( "</" ).append( name ).append( ">\n" );
    }

    private void indent()
    {
        for( int i = 0; i < m_depth; i++ )
            m_buffer.append( INDENT );
    }

    private static String attributes( Map<String, String> attributes )
    {
        StringBuilder attrs = new StringBuilder();
        // Each attribute brings its own leading space, so the result can follow the tag name
        // directly. Null values are dropped by appendAttribute.
        if( attributes != null )
        {
            for( Map.Entry<String, String> entry : attributes.entrySet() )
                appendAttribute( attrs, entry.getKey(), entry.getValue() );
        }
        return attrs.toString();
    }

    private static String attributes( NamedNodeMap attributes )
    {
        StringBuilder attrs = new StringBuilder();
        if( attributes != null )
        {
            // The order follows the NamedNodeMap, which need not match the source text.
            for( int i = 0; i < attributes.getLength(); i++ )
                appendAttribute( attrs, attributes.item( i ).getNodeName(), attributes.item( i ).getNodeValue() );
        }
        return attrs.toString();
    }

    private static void appendAttribute( StringBuilder attrs, String name, String value )
    {
        // The attribute is written only when both name and value are non-null.
        if( name != null && value != null )
            attrs.append( ' ' ).append( name ).append( "='" ).append( escape( value, true ) ).append( '\'' );
    }

    private static String cdata( String value )
    {
        // A "]]>" inside the value would end the section early, so it is split over two sections.
        return "<![CDATA[" + value.replace( "]]>", "]]]]><![CDATA[>" ) + "]]>";
    }

    private static String escape( String value, boolean attribute )
    {
        // Sixteen extra characters of room for the entities that escaping adds.
        StringBuilder out = new StringBuilder( value.length() + 16 );
        for( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt( i );
            switch( c )
            {
                case '&':  out.append( "&amp;" ); break;
                case '<':  out.append( "&lt;" ); break;
                case '>':  out.append( "&gt;" ); break;
                // Apostrophes and double quotes are escaped only in attributes, whose values are
                // single-quoted. In text they stay literal: it's stays it's in a parameter but
                // becomes it&apos;s in an attribute.
                case '\'': out.append( attribute ? "&apos;" : "'" ); break;
                case '"':  out.append( attribute ? "&quot;" : "\"" ); break;
                default:   out.append( c );
            }
        }
        return out.toString();
    }
}
