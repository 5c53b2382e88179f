/*
 * Carries a "set_principal_config" request that changes a named account's configuration in one of
 * three ways given by update_type. MERGE and OVERWRITE send a JSON object in a CDATA "content"
 * element, and DELETE sends a JSON array of keys in a "delete" element. Jackson, with the org.json
 * module, turns the received text into JSONObject or JSONArray. The reply echoes the name and an
 * "updated" count, and -200 marks "no count".
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetPrincipalConfig extends Command
{
    /**
     * Each constant carries its attribute string, and toString returns that string, which is used
     * for both printing and parsing.
     */
    public enum UpdateType 
    { 
        MERGE("merge"), OVERWRITE("overwrite"), DELETE("delete");

        private final String m_attr_value;

        UpdateType(String attr_value) 
        {
            this.m_attr_value = attr_value;
        }

        @Override
        public String toString() 
        {
            return this.m_attr_value;
        }
    }
    
    private String              m_name;
    private JSONObject          m_principalConfigValues;
    private JSONArray           m_toDelete;
    /**
     * -200, set by reset(), means "no count"; createReply returns false while it holds.
     */
    private int                 m_valuesUpdated;
    private UpdateType 		    m_updateType;
    
	@Override
	protected boolean createMessage(MessagePrinter printer) 
	{
	    // The name is printed before the payload is checked, so a false return below can leave the
	    // name already added to the printer.
	    printer.addParameter("name", m_name);

        // The payload follows the update type: with the reset() default of MERGE, a null
        // m_principalConfigValues makes this return false.
        switch (m_updateType)
        {
            case MERGE:
            case OVERWRITE:
                if(m_principalConfigValues == null)
                {
                    return false;
                }
                printer.addCDataParameter("content", m_principalConfigValues.toString());
                break;
            case DELETE:
                if(m_toDelete == null)
                {
                    return false;
                }
                printer.addCDataParameter("delete", m_toDelete.toString());
                break;
        }

		return true;
	}

	@Override
	protected boolean createReply(MessagePrinter printer) 
	{
	    if(m_valuesUpdated == -200)
	        return false;

        printer.addParameter("name", m_name);
        printer.addParameter("updated", m_valuesUpdated);

        return true;
	}

	@Override
	public String getCommandName() 
	{
		return "set_principal_config";
	}

	@Override
	public String getMessagePurpose() 
	{
		return "Updating the user's settings";
	}

	@Override
    public void parseMessage(MessageParser parser) throws ParseException
    {
        reset();

        // The module lets readValue build org.json types such as JSONObject and JSONArray
        // directly.
        ObjectMapper om = new ObjectMapper().registerModule(new JsonOrgModule());
        
        Node commandNode = parser.getMessageContent();
        NamedNodeMap attribNodes = commandNode.getAttributes();
        Node updateTypeNode = attribNodes.getNamedItem("update_type");
        // Attributes are read before any child, so the checks below compare against the type the
        // message declares, or MERGE if it declares none.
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
            if(tag.equalsIgnoreCase("content"))
            {
                // A "content" element under a DELETE message is rejected, and the same holds for
                // "delete" under MERGE or OVERWRITE below; malformed JSON also becomes a
                // ParseException that wraps the IOException.
                if (m_updateType != UpdateType.MERGE && m_updateType != UpdateType.OVERWRITE)
                {
                    throw new ParseException("<content> tag is only valid in '" + UpdateType.MERGE + "' and '" + 
                                             UpdateType.OVERWRITE + "' type messages.");
                }
                String json_settings = getNodeStringValue(node);
                try 
                {
                    m_principalConfigValues = om.readValue(json_settings, JSONObject.class);
                }
                catch (IOException e)
                {
                    throw new ParseException("Failed to parse principal configuration values.", e);
                }
            }
            // "content", "delete" and "name" are distinct tags, so at most one branch matches a
            // given node; the tag compare ignores case.
            if(tag.equalsIgnoreCase("delete"))
            {
                if (m_updateType != UpdateType.DELETE)
                {
                    throw new ParseException("<delete> tag is only valid in '" + UpdateType.DELETE + "' type messages.");
                }
                String json_delete_list = getNodeStringValue(node);
                try 
                {
                    m_toDelete = om.readValue(json_delete_list, JSONArray.class);
                }
                catch (IOException e)
                {
                    throw new ParseException("Failed to parse value delete list.", e);
                }
            }
            else if(tag.equalsIgnoreCase("name"))
                m_name = getNodeStringValue(node);
        }        
    }

	@Override
	public void parseReply(MessageParser parser) throws ParseException
	{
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
                m_valuesUpdated = getNodeIntValue(node);
            else if(tag.equalsIgnoreCase("name"))
                m_name = getNodeStringValue(node);
        }        
	}

	@Override
	public void reset()
	{
	    m_name = null;
        m_principalConfigValues = null;
        m_toDelete = null;
        m_valuesUpdated = -200;
        // The type field is set directly, without touching the attribute map; only setUpdateType
        // adds update_type.
        m_updateType = UpdateType.MERGE;
	}

	public String getPrincipalName()
    {
        return m_name;
    }

    public void setPrincipalName(String name)
    {
        m_name = name;
    }
    
    public JSONObject getPrincipalConfigValues()
    {
        return m_principalConfigValues;
    }

    public void setKeysToDelete(JSONArray toDelete)
    {
        m_toDelete = toDelete;
    }

    public JSONArray getKeysToDelete()
    {
        return m_toDelete;
    }

    public void setPrincipalConfigValues(JSONObject settings)
    {
        m_principalConfigValues = settings;
    }

    public int getValuesUpdated()
    {
        return m_valuesUpdated;
    }

    public void setValuesUpdated(int valuesUpdated)
    {
        this.m_valuesUpdated = valuesUpdated;
    }
    
    public UpdateType getUpdateType()
    {
        return m_updateType;
    }
    
    private void setUpdateType(String updateType)
    {
        for(UpdateType enumValue: UpdateType.values()) {
            // The compare is case-sensitive, unlike the tag checks: "Merge" matches no value, and
            // the type stays unchanged.
            if (enumValue.toString().equals(updateType)) {
                setUpdateType(enumValue);
            }
        }
    }
    
	public void setUpdateType(UpdateType updateType)
	{
        m_updateType = updateType;
        // Always records the attribute, so MERGE is printed explicitly once it has been set
        // through this method.
        m_command_attributes.put("update_type", m_updateType.toString());
	}

}
