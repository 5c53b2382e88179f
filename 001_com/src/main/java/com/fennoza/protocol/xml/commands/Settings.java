/*
 * Base for commands that carry a settings DOM node and offer three views of it: a flat
 * name-to-value map, and typed EncoderSettings or ServerSettings objects. SettingsUtil builds each
 * typed view from the node the first time its getter runs, and caches it. Each typed setter clears
 * the other view, so that view is rebuilt from m_settings on its next get.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.protocol.xml.data.ServerSettings;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Settings extends Command
{
	protected Node              m_settings = null;
	protected EncoderSettings   m_encoder_settings = null;
    protected ServerSettings    m_server_settings = null;
	        
	public void reset()
	{
		m_settings = null;
		m_encoder_settings = null;
        m_server_settings = null;
	}

	public Map<String, Object> getSettingsMap()
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();

		// Null, not an empty map, when no node is set; the map keeps the document order of the
		// children.
		if(m_settings == null)
			return null;

		// the top-level node contains zero or more children, some of which
		// represent settings.
		NodeList children = m_settings.getChildNodes();

		for(int i=0; i < children.getLength(); ++i)
		{
			Node n = children.item(i);

			// if the node doesn't have a name and/or value then ignore it.
			if(n.getNodeType() != Node.ELEMENT_NODE ||
			   n.getNodeName() == null ||
			   n.getNodeName().length() <= 0||
			   n.getChildNodes().getLength() != 1 ||
			   n.getFirstChild().getNodeType() != Node.TEXT_NODE)
			{
				continue;
			}

			String name = n.getNodeName();
			Object value = getNodeStringValue(n);
			
			// If no string value is found, the node itself is stored, so callers must handle
			// values that are either String or Node.
			if(value == null)
			    value = n;
			
			// A repeated name replaces the earlier value but keeps its first position in the
			// LinkedHashMap.
			m.put(name, value);
		}

		return m;
	}

	public Node getSettings()
	{
	    return m_settings;
	}
	
    public void setSettings(Node settings)
    {
        m_settings = settings;
    }
    
    public EncoderSettings getEncoderSettings()
    {
        // Built once and cached; the command's m_version is passed along to the XML transfer.
        // setSettings does not clear this cache.
        if(m_encoder_settings == null)
        {
            m_encoder_settings = new EncoderSettings();
            SettingsUtil.transferFromXML(m_version, m_encoder_settings, m_settings);
        }
        return m_encoder_settings;
    }

    public void setEncoderSettings(EncoderSettings settings)
    {
        // The server view is dropped so that a later getServerSettings builds it again from
        // m_settings.
        m_encoder_settings = settings;
        m_server_settings = null;
    }
    
    public ServerSettings getServerSettings()
    {
        if(m_server_settings == null)
        {
            m_server_settings = new ServerSettings();
            SettingsUtil.transferFromXML(m_server_settings, m_settings);
        }
        return m_server_settings;
    }

    public void setServerSettings(ServerSettings settings)
    {
        // The encoder view is dropped so that a later getEncoderSettings builds it again from
        // m_settings.
        m_encoder_settings = null;
        m_server_settings = settings;
    }
}
