/*
 * Exchanges a list of Feature entries and three integer limits (max_height, min_frame_step,
 * max_supported_height) for the get_features command. Messages and replies are written the same
 * way: a features section holding each Feature's own XML, then the three numeric parameters.
 * Parsing a reply copies the sequence_number attribute into the inherited command attribute map,
 * then scans the reply's children and grandchildren for feature elements and the numeric tags.
 * Parsing a message only reads that attribute. The sequence number lives only in that map as a
 * string, and getSequenceNumber converts it back.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.configuration.Feature;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Description of get_features command.
 * <p>
 * Retrieves the features available to a viewing application, together with
 * the licensed maximum height, the minimum frame step and the maximum
 * supported height. An optional sequence number is carried as the
 * "sequence_number" attribute of the message and reply.
 */

public class GetFeatures extends Command
{
    protected List<Feature> m_features = new LinkedList<Feature>();
    /**
     * All three limits start at -200 and keep that value while nothing sets them and no parsed
     * reply carries the matching element.
     */
    protected int m_maxLicensedHeight = -200;
    protected int m_minFrameStep = -200;
    protected int m_maxSupportedHeight = -200;

    @Override
    public void reset()
    {
        // Only the feature list is emptied; the three limits and the sequence number keep their
        // values.
        m_features.clear();
    }

    @Override
    public String getMessagePurpose()
    {
        return "Retrieving the features available to a viewing application";
    }

    @Override
    public String getCommandName()
    {
        return "get_features";
    }

    @Override
    protected boolean createReply( MessagePrinter printer )
    {
        transferFeaturesToXML(printer);
        printer.addParameter("max_height",m_maxLicensedHeight);
        printer.addParameter("min_frame_step", m_minFrameStep );
        printer.addParameter("max_supported_height", m_maxSupportedHeight );
        return true;
    }

    private void transferFeaturesToXML(MessagePrinter printer)
    {
        // A null list, possible through setFeatures, writes no features section at all, while an
        // empty list writes an empty section.
        if (m_features == null || printer == null)
            return;

        printer.addOpenSection("features");
        for (Feature feat : m_features)
        {
            feat.createXML(printer);
        }
        printer.addCloseSection("features");
    }

    @Override
    protected boolean createMessage( MessagePrinter printer )
    {
        transferFeaturesToXML(printer);

        printer.addParameter("max_height",m_maxLicensedHeight);
        printer.addParameter("min_frame_step", m_minFrameStep );
        printer.addParameter("max_supported_height", m_maxSupportedHeight );
        return true;
    }

    @Override
    public void parseReply( MessageParser parser ) throws ParseException
    {
        NamedNodeMap attrs = parser.getReplyContent().getAttributes();
        Node seq_node = attrs.getNamedItem( "sequence_number" );

        if (seq_node != null)
        {
            // The attribute text is stored as it came, without checking that it is a number;
            // getSequenceNumber does that conversion later.
            m_command_attributes.put( "sequence_number", seq_node.getNodeValue() );
        }
        else
        {
            // Removing the key when the attribute is absent stops a sequence number from an
            // earlier parse or from setSequenceNumber from surviving into this reply.
            m_command_attributes.remove( "sequence_number" );
        }

        parseFeaturesReply(parser, parser.getChildNodes( parser.getReplyContent() ));
    }

    /**
     * Children and grandchildren of the reply content are scanned. Features are read from inside
     * each child element, and the numeric values also directly from the reply content.
     */
    private void parseFeaturesReply(MessageParser parser, NodeList items) throws ParseException
    {
        // The numeric values are parsed from the reply content itself
        parseFeatures(parser, items);

        // The feature entries are parsed from the children of each element node
        for (int i = 0; i < items.getLength(); i++)
        {
            Node node = items.item( i );

            // Only element children are descended into; text nodes such as whitespace between tags
            // are skipped.
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            NodeList items2 = parser.getChildNodes( node );
            // The same tag matching runs one level down, so features wrapped in a section such as
            // features are collected too. A matching tag at the top level is handled by the call
            // above as well.
            parseFeatures(parser, items2);
        }
    }

    private void parseFeatures(MessageParser parser, NodeList items) throws ParseException
    {
        for (int i = 0; i < items.getLength(); i++)
        {
            Node node = items.item( i );
            String tag = node.getNodeName();

            // Tags are matched case-sensitively, and any tag not listed here is ignored.
            if (tag.equals( "feature" ))
            {
                handleItem( parser, node );
            }
            else if (tag.equals( "max_height" ))
            {
                // Integer.parseInt throws NumberFormatException on text that is not a plain
                // integer, for example " 720" with a space, and that exception leaves this method.
                m_maxLicensedHeight = Integer.parseInt( node.getTextContent() );
            }
            else if ( tag.equals( "max_supported_height" ))
            {
                m_maxSupportedHeight = Integer.parseInt( node.getTextContent() );
            }
            else if ( tag.equals( "min_frame_step") )
            {
                m_minFrameStep = Integer.parseInt( node.getTextContent() );
            }
        }
    }

    protected void handleItem( MessageParser parser, Node contents ) throws ParseException
    {
        Feature feat = new Feature();
        feat.parseXML( contents );

        // A feature whose name is null or empty is dropped without notice.
        if (feat.getName() != null && feat.getName().length() > 0)
        {
            m_features.add( feat );
        }
    }

    @Override
    public void parseMessage( MessageParser parser ) throws ParseException
    {
        // The feature list is emptied, so a parsed message carries no features.
        reset();

        NamedNodeMap attrs = parser.getMessageContent().getAttributes();
        Node seq_node = attrs.getNamedItem( "sequence_number" );

        if (seq_node != null)
        {
            m_command_attributes.put( "sequence_number", seq_node.getNodeValue() );
        }
        else
        {
            m_command_attributes.remove( "sequence_number" );
        }
    }

    public void setSequenceNumber(int sequence_number)
    {
        // Stored as a decimal string, the same form the parse methods put into the map.
        m_command_attributes.put("sequence_number", Integer.toString( sequence_number ));
    }

    /**
     * Returns sequence number in an integer, returns -1 if error occured (format, no sequence_number)
     * @return Integer representation of the string, or -1 on error.
     */
    public int getSequenceNumber()
    {
        // Example: "17" gives 17, while "abc" or no attribute gives -1. A real sequence number of
        // -1 therefore looks the same as an error.
        int seq = -1;
        String seq_str = m_command_attributes.get( "sequence_number" );

        if (seq_str != null)
        {
            try
            {
                seq = Integer.valueOf( seq_str ).intValue();
            } catch (NumberFormatException ex)
            {
                seq = -1;
            }
        }

        return seq;
    }

    public List<Feature> getFeatures()
    {
        return m_features;
    }

    public int getMaxLicensedHeight()
    {
        return m_maxLicensedHeight;
    }

    public int getMinFrameStep()
    {
        return m_minFrameStep;
    }

    public void setFeatures(List<Feature> features)
    {
        // The list is kept as given, not copied, so later reset and parse calls change the
        // caller's list.
        m_features = features;
    }

    public void setMaxLicensedHeight(int maxHeight)
    {
        m_maxLicensedHeight = maxHeight;
    }

    public void setMinFrameStep(int minFrameStep)
    {
        m_minFrameStep = minFrameStep;
    }

    public int getMaxSupportedHeight()
    {
        return m_maxSupportedHeight;
    }

    public void setMaxSupportedHeight(int maxHeight)
    {
        m_maxSupportedHeight = maxHeight;
    }

}
