/*
 * Tells the receiver to apply a downloaded firmware update. The message always carries version and
 * sig. When a per-file list is set, it also carries a name_md5 and name_size pair for each
 * SkyeFirmwareEntry. parseMessage reads back only version and sig, so the per-file entries do not
 * survive a round trip through this class. The constructor calls reset, which sets all three
 * fields to null.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplyUpdate extends Command
{
	/**
	 * Describes one firmware file. Its name prefixes the parameter tags, sig is sent as the md5
	 * value, and size is sent as the size value.
	 */
	public static class SkyeFirmwareEntry
	{
		public String name;
		public String sig;
		public int size;
		
	}
	
    private String m_fw_version = null;
    private String m_signature = null;
    private List<SkyeFirmwareEntry> m_signatures = null;
    
    public ApplyUpdate() {
        reset();
    }

    public void setFirmwareVersion(String version) {
        m_fw_version = version;
    }
    
    public String getFirmwareVersion() {
    	return m_fw_version;
    }
    
    public void setFirmwareSig(String sig) {
    	m_signature = sig;
    }
    
    public void setFirmwareSigs(List<SkyeFirmwareEntry> sigs) {
    	m_signatures = sigs;
    }
    
    public String getFirmwareSig() {
    	return m_signature;
    }
    
    
    @Override
    protected boolean createMessage(MessagePrinter printer) {
        printer.addParameter("version", m_fw_version);
        printer.addParameter("sig", m_signature);
        // Example: an entry with name boot, sig s and size 1024 yields boot_md5 = s and boot_size
        // = 1024. A null list adds nothing after version and sig.
        if (m_signatures != null) {
        	for (SkyeFirmwareEntry e: m_signatures) {
        		printer.addParameter(e.name + "_" + "md5", e.sig);
        		printer.addParameter(e.name + "_" + "size", e.size);
        	}
        }
        return true;
    }

    @Override
    protected boolean createReply(MessagePrinter printer) {
        return true;
    }

    @Override
    public String getCommandName() {
        return "apply_update";
    }

    @Override
    public String getMessagePurpose() {
        return "Applying a Remote Update that has been downloaded";
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException
    {
        NodeList nlst = parser.getChildNodes(parser.getMessageContent());
        for (int i=0; i<nlst.getLength(); i++) 
        {
            Node node = nlst.item(i);
            // Only element nodes are matched, so text or comment children between elements are
            // skipped.
            if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
            {
            	String elm = node.getNodeName();
                if (elm.equals("version")) {
                    m_fw_version = parser.getTextValue(node);
                } else if (elm.equals("sig")) {
                    m_signature = parser.getTextValue(node);
                }
            }
        }
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException
    {
    }

    @Override
    public void reset()
    {
        m_fw_version = null;
        m_signature = null;
        m_signatures = null;
    }

}
