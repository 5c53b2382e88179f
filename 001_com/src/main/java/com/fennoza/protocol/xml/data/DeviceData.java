/*
 * Holds one device's uuid and name, read from and written to a device element. Equality covers
 * both fields, while the lookup key is the uuid alone.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;

import java.util.Objects;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A device (the encoder principal) listed in a stream_info reply. Its uuid is what the device
 * field of each EncoderData refers to. Written as
 * &lt;device&gt;&lt;uuid&gt;..&lt;/uuid&gt;&lt;name&gt;..&lt;/name&gt;&lt;/device&gt;.
 */
public class DeviceData implements Data
{
	/**
	 * Both start empty. parseXML overwrites a field only when the matching child element is
	 * present, so an absent name keeps its earlier value.
	 */
	public String uuid = "";
	public String name = "";

	public DeviceData()
	{
	}

	public DeviceData(RBACPrincipal principal)
	{
		// Throws NullPointerException if the principal or its uuid is null.
		uuid = principal.getUuid().toString();
		name = principal.getName();
	}

	/**
	 * @return true if a uuid was read
	 */
	@Override
	public boolean parseXML(Node node)
	{
		if (node == null)
			return false;
		NodeList children = node.getChildNodes();
		for (int i = 0; children != null && i < children.getLength(); i++)
		{
			Node n = children.item(i);
			// Only direct element children count; text, comments and deeper elements are skipped,
			// and a repeated tag keeps its last value.
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				String tag = n.getNodeName();
				if (tag.equals("uuid"))
					uuid = Command.getNodeStringValue(n);
				else if (tag.equals("name"))
					name = Command.getNodeStringValue(n);
			}
		}
		// A name alone does not count as a successful read.
		return uuid.length() > 0;
	}

	@Override
	public void createXML(MessagePrinter printer)
	{
		printer.addOpenSection("device");
		printer.addParameter("uuid", uuid);
		printer.addParameter("name", name);
		printer.addCloseSection("device");
	}

	@Override
	public Object getKey()
	{
		// equals also compares name, so two entries with the same key can still be unequal.
		return uuid;
	}

	@Override
	public DeviceData clone()
	{
		DeviceData data = new DeviceData();
		data.uuid = uuid;
		data.name = name;
		return data;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof DeviceData))
			return false;
		DeviceData data = (DeviceData) other;
		return Objects.equals(uuid, data.uuid) && Objects.equals(name, data.name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(uuid, name);
	}
}
