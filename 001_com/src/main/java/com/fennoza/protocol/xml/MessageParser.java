/*
 * Parses one protocol message from a string into a DOM and answers questions about it.
 * beginParseData must run first: it fills m_root and m_command, which every getter reads, and
 * beginParseCommand can later point m_command at a nested element while the root stays. The
 * getters never throw on a missing part and fall back to null, an empty string, an empty NodeList
 * or version 200. Each parse builds a fresh DocumentBuilder that rejects DOCTYPE declarations and
 * external entities.
 */
package com.fennoza.protocol.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one protocol unit as a DOM. The root is message, response or event and carries the
 * from/to/version attributes; its first child element is the command, whose children are the
 * parameters. Whitespace between elements is dropped while loading, so a node's first child is
 * its first element or its text.
 */
public class MessageParser
{
    /**
     * Shared empty list handed out for a null node, so callers can loop over getChildNodes without
     * a null check.
     */
    private static final NodeList EMPTY = new NodeList()
    {
        public Node item( int index )
        {
            return null;
        }

        public int getLength()
        {
            return 0;
        }
    };

    /**
     * Both stay null until the first successful beginParseData. A failed parse leaves the previous
     * values in place, because they are assigned only after parsing succeeds.
     */
    protected Element m_root    = null;
    protected Node    m_command = null;

    public MessageParser()
    {
    }

    /**
     * Loads XML text; the root element becomes getFirstChild() and its first child element the
     * command.
     *
     * @return this parser
     * @throws ParseException if the text is not well-formed XML
     */
    public MessageParser beginParseData( String xml ) throws ParseException
    {
        // Unlike the getters, this treats null input as an error rather than as an empty message.
        if( xml == null )
            throw new ParseException( "No data to parse" );

        try
        {
            Document doc = newBuilder().parse( new InputSource( new StringReader( xml ) ) );
            m_root = doc.getDocumentElement();
            // Whitespace has to go before firstElement and before callers walk the tree, so
            // getFirstChild() on any element returns its first element rather than an indentation
            // text node.
            dropWhitespace( m_root );
            // Null when the root has no child element, e.g. <message/>; getCommandName then
            // returns the empty string.
            m_command = firstElement( m_root );
            return this;
        }
        catch( SAXException | IOException ex )
        {
            // I/O errors from the StringReader are reported the same way as malformed XML.
            throw new ParseException( "Invalid XML: " + ex.getMessage(), ex );
        }
    }

    /**
     * Treats the given element as the command, as when a command is carried inside another.
     */
    public void beginParseCommand( Node command )
    {
        // Only the command changes. Root attributes such as from and version still come from the
        // last loaded text, and whitespace is not removed from the new node.
        m_command = command;
    }

    /**
     * @return the root element of the loaded text
     */
    public Node getFirstChild()
    {
        return m_root;
    }

    public Node getMessageContent()
    {
        // The message, reply and event getters all return the same node.
        return m_command;
    }

    public Node getReplyContent()
    {
        return m_command;
    }

    public Node getEventContent()
    {
        return m_command;
    }

    /**
     * @return the command element's name, or "" when there is none
     */
    public String getCommandName()
    {
        return m_command != null ? m_command.getNodeName() : "";
    }

    /**
     * A response is an error reply when the command's first child element is &lt;error&gt;.
     */
    public boolean isErrorResponse()
    {
        // False when there is no command, since firstElement(null) is null.
        Node first = firstElement( m_command );
        return first != null && "error".equals( first.getNodeName() );
    }

    /**
     * @return the name of the element inside &lt;error&gt;, such as not_authorized, or null when
     *         this is no error reply
     */
    public String getErrorCode()
    {
        if( !isErrorResponse() )
            return null;
        // E.g. a command holding <error><not_authorized/></error> yields not_authorized, and an
        // <error> with only text inside yields the empty string.
        Node code = firstElement( firstElement( m_command ) );
        return code != null ? code.getNodeName() : "";
    }

    public NodeList getChildNodes( Node node )
    {
        return node != null ? node.getChildNodes() : EMPTY;
    }

    /**
     * @return the text and CDATA content of the node, "" when it has none; never null
     */
    public String getTextValue( Node node )
    {
        if( node == null )
            return "";

        StringBuilder text = new StringBuilder();
        NodeList children = node.getChildNodes();
        // Only direct children are read, so text inside nested elements is left out; e.g.
        // <a>x<![CDATA[y]]><b>z</b></a> gives xy.
        for( int i = 0; i < children.getLength(); i++ )
        {
            Node child = children.item( i );
            if( child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE )
                text.append( child.getNodeValue() );
        }
        return text.toString();
    }

    public String getTo()
    {
        return rootAttribute( "to" );
    }

    public String getFrom()
    {
        return rootAttribute( "from" );
    }

    /**
     * @return the root's version attribute, 200 when absent or not a number
     */
    public int getVersion()
    {
        try
        {
            // An absent attribute comes back as the empty string and fails parseInt, as does a
            // non-integer such as 2.0; both give 200. Spaces are trimmed first, so ' 201 ' gives
            // 201.
            return Integer.parseInt( rootAttribute( "version" ).trim() );
        }
        catch( NumberFormatException ex )
        {
            return 200;
        }
    }

    private String rootAttribute( String name )
    {
        // getAttribute gives "" for an absent attribute
        return m_root != null ? m_root.getAttribute( name ) : "";
    }

    /**
     * Skips text, comments and other non-element nodes; returns null for a null node or when the
     * node has no element child.
     */
    private static Node firstElement( Node node )
    {
        if( node == null )
            return null;
        for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
        {
            if( child.getNodeType() == Node.ELEMENT_NODE )
                return child;
        }
        return null;
    }

    /**
     * Removes whitespace-only text beside child elements (the indentation), keeping the text of
     * leaf elements as it is.
     */
    private static void dropWhitespace( Node node )
    {
        // A node with no element children is a leaf or empty, so its text, whitespace included, is
        // kept.
        if( firstElement( node ) == null )
            return;

        Node child = node.getFirstChild();
        while( child != null )
        {
            // The next sibling is taken before the removal, because a removed node no longer links
            // to its old sibling.
            Node next = child.getNextSibling();
            if( child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty() )
                node.removeChild( child );
            else if( child.getNodeType() == Node.ELEMENT_NODE )
                dropWhitespace( child );
            child = next;
        }
    }

    private static DocumentBuilder newBuilder()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware( false );
            // Any DOCTYPE makes parsing fail, so entity declarations never get into a document.
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            // Empty protocol lists mean no external DTD or schema may be fetched.
            factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_DTD, "" );
            factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_SCHEMA, "" );
            factory.setXIncludeAware( false );
            factory.setExpandEntityReferences( false );
            // A new factory and builder on every call, so parses on different threads share no
            // parser state.
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Keep parse errors out of stderr; they come back as exceptions
            builder.setErrorHandler( new DefaultHandler()
            {
                @Override
                public void fatalError( SAXParseException ex ) throws SAXException
                {
                    // DefaultHandler ignores warnings and recoverable errors, so only fatal errors
                    // stop the parse, and they reach beginParseData as a SAXException.
                    throw ex;
                }
            } );
            return builder;
        }
        catch( ParserConfigurationException ex )
        {
            // ParseException is thrown here without a throws clause, so it is unchecked. An
            // unsupported feature shows up here and not as a parse error.
            throw new ParseException( "XML parser unavailable", ex );
        }
    }
}
