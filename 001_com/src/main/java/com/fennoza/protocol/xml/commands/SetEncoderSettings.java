/*
 * Carries a "set_encoder_settings" request, made of an encoder name plus an EncoderSettingData
 * block, and its reply, which carries the name and an "updated" count. parseMessage and parseReply
 * both start from reset() and read the optional update_type attribute before the child elements.
 * setUpdateType keeps the base command's attribute map in step with m_updateType, so the attribute
 * is printed only for a type that was set explicitly. getUpdateType turns the unset state into
 * MERGE.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetEncoderSettings extends Command
{
    /**
     * DEFAULT marks "no update_type given" and has no wire string. MERGE, CLEAR_TYPES and
     * CLEAR_ALL must keep ordinals 0 to 2 so that they line up with m_sUpdateTypes, and DEFAULT
     * must stay last.
     */
    public static enum UpdateType { MERGE, CLEAR_TYPES, CLEAR_ALL, DEFAULT }

    /**
     * Indexed by UpdateType ordinal: 0 "merge" is MERGE, 1 "clear_types" is CLEAR_TYPES, 2
     * "clear_all" is CLEAR_ALL. Reordering either this array or the enum breaks parsing and
     * printing alike.
     */
    private final static String[] m_sUpdateTypes = new String[] { "merge", "clear_types", "clear_all" };
    private final static UpdateType DEFAULT_UPDATETYPE = UpdateType.MERGE;
    
    private String              m_encoderName;
    private EncoderSettingData  m_encoderSettings;
    /**
     * reset() stores -200 here to mean "no count known"; createReply refuses to build a reply
     * while it holds.
     */
    private int                 m_settingsUpdated;
    private UpdateType 			m_updateType;

	@Override
	protected boolean createMessage(MessagePrinter printer) 
	{
	    // With no settings block there is nothing to send, so this returns false before any
	    // parameter is printed.
	    if(m_encoderSettings == null)
	        return false;
	    
		printer.addParameter("encoder_name", m_encoderName);
        m_encoderSettings.createXML(printer);
        
		return true;
	}

	@Override
	protected boolean createReply(MessagePrinter printer) 
	{
	    if(m_settingsUpdated == -200)
	        return false;

	    printer.addParameter("encoder_name", m_encoderName);
        printer.addParameter("updated", m_settingsUpdated);
	    
        return true;
	}

	@Override
	public String getCommandName() 
	{
		return "set_encoder_settings";
	}

	@Override
	public String getMessagePurpose() 
	{
		return "Updating the encoder's settings";
	}

	@Override
    public void parseMessage(MessageParser parser) throws ParseException
    {
        // Clears fields left from an earlier parse and puts the update type back to DEFAULT.
        reset();
        
        Node commandNode = parser.getMessageContent();
        NamedNodeMap attribNodes = commandNode.getAttributes();
        Node updateTypeNode = attribNodes.getNamedItem("update_type");
        // A missing attribute leaves DEFAULT in place, which getUpdateType reports as MERGE.
        if(updateTypeNode != null)
        {
            String updateTypeStr = getNodeStringValue(updateTypeNode);
            setUpdateType(updateTypeStr);
        }
        
        // Created before the loop, so getEncoderSettings is non-null after parsing even when no
        // encoder_settings child exists; repeated tags are all parsed into this one object.
        m_encoderSettings = new EncoderSettingData();
        NodeList items = parser.getChildNodes(commandNode);
        for(int i = 0; items != null && i < items.getLength(); i++)
        {
            Node node = items.item(i);
            String tag = node.getNodeName();
            if(tag.equalsIgnoreCase("encoder_settings"))
                m_encoderSettings.parseXML(node);
            else if(tag.equalsIgnoreCase("encoder_name"))
                m_encoderName = getNodeStringValue(node);
        }        
    }

	@Override
	public void parseReply(MessageParser parser) throws ParseException
	{
        // A reply never fills m_encoderSettings, and m_settingsUpdated stays -200 unless an
        // "updated" child is present.
        reset();
        
        Node commandNode = parser.getReplyContent();
        NamedNodeMap attribNodes = commandNode.getAttributes();
        Node updateTypeNode = attribNodes.getNamedItem("update_type");
        if(updateTypeNode != null)
        {
            String updateTypeStr = getNodeStringValue(updateTypeNode);
            setUpdateType(updateTypeStr);
        }
        
        NodeList items = parser.getChildNodes(commandNode);
        for(int i = 0; items != null && i < items.getLength(); i++)
        {
            Node node = items.item(i);
            String tag = node.getNodeName();
            if(tag.equalsIgnoreCase("updated"))
                m_settingsUpdated = getNodeIntValue(node);
            else if(tag.equalsIgnoreCase("encoder_name"))
                m_encoderName = getNodeStringValue(node);
        }        
	}

	@Override
	public void reset()
	{
	    m_encoderName = null;
        m_encoderSettings = null;
        m_settingsUpdated = -200;
        m_updateType = UpdateType.DEFAULT;
	}

    public String getEncoderName()
    {
        return m_encoderName;
    }

    public void setEncoderName(String name)
    {
        m_encoderName = name;
    }
    
    public EncoderSettingData getEncoderSettings()
    {
        return m_encoderSettings;
    }

    public void setEncoderSettings(EncoderSettingData settings)
    {
        m_encoderSettings = settings;
    }

    public int getSettingsUpdated()
    {
        return m_settingsUpdated;
    }

    public void setSettingsUpdated(int settingsUpdated)
    {
        this.m_settingsUpdated = settingsUpdated;
    }
    
    public UpdateType getUpdateType()
    {
        if(m_updateType != UpdateType.DEFAULT)
            return m_updateType;
        else
            return DEFAULT_UPDATETYPE;
    }
    
    private void setUpdateType(String updateType)
    {
        // Matching ignores case, and the index is turned back into the enum through values()[i]:
        // "Clear_Types" matches index 1 and gives CLEAR_TYPES. If nothing matches, the type is
        // left unchanged.
        for(int i=0; i < m_sUpdateTypes.length; i++)
        {
            if(updateType.equalsIgnoreCase(m_sUpdateTypes[i]))
            {
                setUpdateType(UpdateType.values()[i]);
                return;
            }
        }
    }
    
	public void setUpdateType(UpdateType updateType)
	{
        m_updateType = updateType;
        // DEFAULT removes the attribute, so a message built without an explicit type is printed
        // without update_type and parses back as DEFAULT.
        if(m_updateType != UpdateType.DEFAULT)
        {
            m_command_attributes.put("update_type", m_sUpdateTypes[m_updateType.ordinal()]);
        }
        else
        {
            m_command_attributes.remove("update_type");
        }
	}

}
