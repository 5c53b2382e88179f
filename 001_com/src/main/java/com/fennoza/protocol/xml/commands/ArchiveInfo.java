/*
 * Reports archive status as a flat map from string tags to string values. parseReply copies every
 * element child of the reply into the map by tag name, and createReply writes every entry back
 * out, so unknown tags pass through unchanged. The typed getters and setters are views over that
 * map. Per-disk values use keys built from "disk", the index and a suffix, and numbers are stored
 * as decimal strings. The message itself carries no parameters.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ArchiveInfo extends Command {

    /**
     * Keys are tag names and values are raw text. A later put for the same key replaces the
     * earlier value.
     */
    private HashMap<String, String> m_params = new HashMap<String, String>();

    @Override
    public void reset() {
        m_params = new HashMap<String, String>();
    }

    @Override
    public String getMessagePurpose() {
        return "Retrieving the archive's status";
    }

    @Override
    public String getCommandName() {
        return "archive_info";
    }

    public void setParam(String tag, String value) {
        m_params.put(tag, value);
    }

    @Override
    protected boolean createReply(MessagePrinter printer) {
        String key;
        String val;

        // HashMap iteration order is unspecified, so the reply's parameters may appear in any
        // order.
        Iterator<String> it = m_params.keySet().iterator();
        while (it.hasNext()) {
            key = it.next();
            val = m_params.get(key);
            printer.addParameter(key, val);
        }
        return true;
    }

    @Override
    protected boolean createMessage(MessagePrinter printer) {
        return true;
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException {
        NodeList nlst = parser.getChildNodes(parser.getReplyContent());
        for (int i = 0; nlst != null && i < nlst.getLength(); i++) {
            Node node = nlst.item(i);
            // Non-element children such as whitespace text are skipped. A tag that appears twice
            // keeps the last text.
            if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                String elm = node.getNodeName();
                m_params.put(elm, parser.getTextValue(node));
            }
        }
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException {
    }

    public String getArchiveType() {
        return m_params.get("archive_type");
    }

    public void setNumDisks(int numDisks) {
        m_params.put("num_disks", Integer.toString(numDisks));
    }
    
    public int getNumDisks() {
        String num = m_params.get("num_disks");
        if (num == null)
            return 0;
        // A missing key gives 0. A stored value that is not a decimal integer makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(num);
    }
    
    public long getFirstTime(int disk_idx) {
        // Example: disk_idx 2 reads the key disk2_first. A missing key gives 0, and non-numeric
        // text throws NumberFormatException from Long.parseLong.
        String str = m_params.get("disk" + disk_idx + "_first");
        if (str == null)
            return 0;
        return Long.parseLong(str);
    }
    
    public void setFirstTime(int disk_idx, long time) {
        m_params.put("disk" + disk_idx + "_first", Long.toString(time));
    }
        
    public long getLastTime(int disk_idx) {
        String str = m_params.get("disk" + disk_idx + "_last");
        if (str == null)
            return 0;
        return Long.parseLong(str);
    }
    
    public void setLastTime(int disk_idx, long lastTime) {
        m_params.put("disk" + disk_idx + "_last", Long.toString(lastTime));
    }

    public String getDiskDevice(int disk_idx) {
        return m_params.get("disk" + disk_idx + "_device");
    }
    
    public void setDiskDevice(int disk_idx, String device) {
        m_params.put("disk" + disk_idx + "_device", device);
    }
    
    public String getDiskState(int disk_idx) {
        return m_params.get("disk" + disk_idx + "_state");
    }
    
    /**
     * The parameter named device is stored as the disk's state string under disk<idx>_state.
     */
    public void setDiskState(int disk_idx, String device) {
        m_params.put("disk" + disk_idx + "_state", device);
    }
    
    public long getDiskSize(int disk_idx) {
        String str = m_params.get("disk" + disk_idx + "_size");
        if (str == null)
            return 0;
        return Long.parseLong(str);
    }
    
    public void setDiskSize(int disk_idx, long disk_size) {
        m_params.put("disk" + disk_idx + "_size", Long.toString(disk_size));
    }
    
    public long getDiskUsed(int disk_idx) {
        String str = m_params.get("disk" + disk_idx + "_used");
        if (str == null)
            return 0;
        return Long.parseLong(str);
    }
    
    public void setDiskUsed(int disk_idx, long disk_used) {
        m_params.put("disk" + disk_idx + "_used", Long.toString(disk_used));
    }
    
    public long getDuration(int disk_idx) {
        String str = m_params.get("disk" + disk_idx + "_duration");
        if (str == null)
            return 0;
        return Long.parseLong(str);
    }
    
    public void setDuration(int disk_idx, long duration) {
        m_params.put("disk" + disk_idx + "_duration", Long.toString(duration));
    }

    public void setArchivePresent(boolean present) {
        // Stored as the literal strings true or false, to match the exact comparison in
        // getArchivePresent.
        m_params.put("present", present ? "true" : "false");
    }
    public boolean getArchivePresent() {
        final String s = m_params.get("present");
        // Any value other than exactly true, including TRUE or a missing key, reads as false.
        return s != null && s.equals("true");
    }

    public void setArchiveSize(long size) {
        m_params.put("size", Long.toString(size));
    }
    public long getArchiveSize() {
        final String s = m_params.get("size");
        // A missing size returns -200 rather than the 0 that the per-disk getters return.
        return s!=null? Long.parseLong(s):-200L;
    }
    public void setArchiveUsed(long used) {
        m_params.put("used", Long.toString(used));
    }
    public long getArchiveUsed() {
        final String s = m_params.get("used");
        // Uses the same -200 default as getArchiveSize when used is absent.
        return s!=null? Long.parseLong(s):-200L;
    }
    /**
     * No typed setter writes this key, so it is filled only by parseReply or setParam.
     */
    public String getDiskType(int disk_idx) {
        return m_params.get("disk" + disk_idx + "_type");
    }
}
