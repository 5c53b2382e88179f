/*
 * Carries a device-password exchange: the message side sends a supported_versions string, and the
 * reply side carries a version number, password, salt and id. Both parse paths feed parseContent,
 * which fills each field that has a matching child element, so one instance can build either side
 * or read it back. The constructor and reset both go through init, which keeps the defaults in one
 * place.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * GenerateDevicePassword command implementation.
 *
 */
public class GenerateDevicePassword extends Command
{
	private String supportedVersions = "";
	/**
	 * Starts at 1 and changes only when a parsed element named version has text; no setter exists,
	 * so only parsing changes it.
	 */
	private int version = 1;
	private String salt;
	private String password;
	private String id;
	

	public GenerateDevicePassword()
	{
		init();
	}
	
	private void init()
	{
		this.supportedVersions = "";
		this.version = 1;
		this.salt = null;
		this.password = null;
		this.id = null;
	}

	/**
	 * @return the supportedVersions
	 */
	public String getSupportedVersions()
	{
		return supportedVersions;
	}

	/**
	 * @param supportedVersions the supportedVersions to set
	 */
	public void setSupportedVersions(String supportedVersions)
	{
		this.supportedVersions = supportedVersions;
	}

	/**
	 * @return the salt
	 */
	public String getSalt()
	{
		return salt;
	}

	/**
	 * @param salt the salt to set
	 */
	public void setSalt(String salt)
	{
		this.salt = salt;
	}

	/**
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * @return the version
	 */
	public int getPasswordGenerationVersion()
	{
		return version;
	}

	/**
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id)
	{
		this.id = id;
	}
	
	public void reset() 
	{
		init();
	}

	public String getMessagePurpose() 
	{
		return "Generate a device password.";
	}

	public String getCommandName() 
	{
		return "generate_device_password";
	}

	protected boolean createReply(MessagePrinter printer)
	{
		printer.addParameter("version", this.version);
		// Password and salt go through addCDataParameter, while version and id use addParameter;
		// parseContent reads any of them back from the element's first child.
		printer.addCDataParameter("password", this.password);
		printer.addCDataParameter("salt", this.salt);
		printer.addParameter("id", this.id);

		return true;
	}

	protected boolean createMessage(MessagePrinter printer)
	{
		printer.addCDataParameter("supported_versions", this.supportedVersions);
		
		return true;
	}

	public void parseReply(MessageParser parser) throws ParseException
	{
		this.parseContent(parser, parser.getReplyContent());
	}

	public void parseMessage(MessageParser parser) throws ParseException
	{
		this.parseContent(parser, parser.getMessageContent());
	}

	/**
	 * Does not call init first, so a field whose element is absent or empty keeps its earlier
	 * value; tags outside the five cases are skipped.
	 */
	protected void parseContent(MessageParser parser, Node content) throws ParseException
	{
		NodeList items = parser.getChildNodes(content);
		
		if (items != null)
		{
			for(int i = 0; i < items.getLength(); ++i)
			{
				Node node = items.item(i);
				String tag = node.getNodeName();
				Node data;
				
				switch (tag)
				{
				case "supported_versions":
					// Only the first child is read, so an element with nothing inside leaves
					// supportedVersions as it was, for example the empty string set by init.
					data = node.getFirstChild();
					
					if (data != null)
					{
						this.supportedVersions = data.getNodeValue();
					}
					break;
				
				case "version":
					data = node.getFirstChild();
					if (data != null)
					{
						// Integer.parseInt throws NumberFormatException rather than ParseException
						// when the text is not a whole number; for example, "2" gives 2 but "v2"
						// throws.
						this.version = Integer.parseInt(data.getNodeValue());
					}
					break;
					
				case "password":
					data = node.getFirstChild();
					
					if (data != null)
					{
						this.password = data.getNodeValue();
					}
					break;
					
				case "salt":
					data = node.getFirstChild();
					
					if (data != null)
					{
						this.salt = data.getNodeValue();
					}
					break;
					
				case "id":
					data = node.getFirstChild();
					
					if (data != null)
					{
						this.id = data.getNodeValue();
					}
					break;
				}
			}
		}
	}
}
