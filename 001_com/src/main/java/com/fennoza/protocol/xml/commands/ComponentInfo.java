/*
 * Holds the reply to the component_info command, in which a device reports what it is and what it
 * can do, as a flat map from tag name to text value. When a reply is parsed, every element child
 * of the reply content is copied into the map. When a reply is built, every map entry is written
 * back out as a parameter. The request carries no parameters in either direction. The named
 * setters and getters are typed views over fixed keys in the same map, and getValue and setValue
 * give direct access to any key, so tags with no named accessor are still kept.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is an EVS protocol 'component_info' command class.
 */
public class ComponentInfo extends Command implements Serializable {

    /**
     * Single store for every reply field, keyed by XML tag name, with all values held as strings.
     * Numbers and booleans are converted on each get and set, so whatever text a peer sent is kept
     * as it arrived.
     */
    private HashMap<String, String> m_params = new HashMap<String, String>();

    @Override
    public void reset() {
        // Empties the map so the next parse or build starts with no keys. parseReply itself never
        // clears it.
        m_params.clear();
    }

    @Override
    public String getMessagePurpose() {
        return("Retrieving the encoder's capabilities");
    }

    @Override
    public String getCommandName() {
        return("component_info");
    }

    @Override
    protected boolean createReply(MessagePrinter printer) {
        String key;
        Iterator<String> it = m_params.keySet().iterator();
        while(it.hasNext()) {
            key = it.next();
            String val = m_params.get(key);
            printer.addParameter(key, val);
        }

        return(true);
    }

    @Override
    protected boolean createMessage(MessagePrinter printer) {
        return(true);
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException {
        Node item;
        String tag;
        NodeList items = parser.getChildNodes(parser.getReplyContent());

        for(int i=0; items!=null && i<items.getLength(); i++) {
            item = items.item(i);
            if(item!=null && item.getNodeType()==Node.ELEMENT_NODE) {
                tag = item.getNodeName();
                // A repeated tag overwrites the earlier value, so the last occurrence wins. Keys
                // left over from an earlier parse stay in the map unless reset was called first.
                m_params.put(tag, parser.getTextValue(item));
            }
        }
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException {
    }

    /**
     * Each named setter and getter pair writes and reads one fixed key, here "product". A getter
     * returns null when its key was never set or parsed.
     */
    public void setProductName(String product_name) {
        m_params.put("product", product_name);
    }

    public String getProductName() {
        return(m_params.get("product"));
    }

    public void setFirmwareVersion(String product_version) {
        m_params.put("version", product_version);
    }

    public String getFirmwareVersion() {
        return(m_params.get("version"));
    }

    public void setFirmwareBuild(String build) {
        m_params.put("build", build);
    }

    public String getFirmwareBuild() {
        return(m_params.get("build"));
    }

    public void setFirmwareName(String firmware) {
        m_params.put("firmware", firmware);
    }

    public String getFirmwareName() {
        return(m_params.get("firmware"));
    }

    public void setModel(String model) {
        m_params.put("model", model);
    }

    public String getModel() {
        return(m_params.get("model"));
    }

    public void setMacAddr(String mac) {
        m_params.put("mac", mac);
    }

    public String getMacAddr() {
        return(m_params.get("mac"));
    }

    public void setSerial(String serial) {
        m_params.put("serial", serial);
    }

    public String getSerial() {
        return(m_params.get("serial"));
    }

    public void setIMEI(String imei) {
        m_params.put("imei", imei);
    }

    public String getIMEI() {
        return(m_params.get("imei"));
    }

    public void setIMEI_B(String imei_b) {
        m_params.put("imei_b", imei_b);
    }

    public String getIMEI_B() {
        return(m_params.get("imei_b"));
    }

    public void setIMSI(String imsi) {
        m_params.put("imsi", imsi);
    }

    public String getIMSI() {
        return(m_params.get("imsi"));
    }

    public void setIMSI_B(String imsi_b) {
        m_params.put("imsi_b", imsi_b);
    }

    public String getIMSI_B() {
        return(m_params.get("imsi_b"));
    }

    public void setVendor(String vendor) {
        m_params.put("vendor", vendor);
    }

    public String getVendor() {
        return(m_params.get("vendor"));
    }

    /**
     * Stored as decimal text, so 3600 becomes "3600".
     */
    public void setUptime(int uptime) {
        m_params.put("uptime", Integer.toString(uptime));
    }

    public int getUptime() {
        String val = m_params.get("uptime");
        // Throws NumberFormatException if the stored text is not a plain integer, for example
        // "12s". It returns -200 only when the key is absent.
        if(val!=null) return(Integer.parseInt(val));
        return(-200);
    }

    public void setPTZ(boolean enabled) {
        m_params.put("ptz", enabled ? "true" : "false");
    }

    /**
     * Boolean capability getters return an int with three outcomes: 1 for "true" in any letter
     * case, 0 for any other present value (so "yes" or "1" give 0), and -200 when the key is
     * absent.
     */
    public int getPTZ() {
        String val = m_params.get("ptz");
        if(val!=null) return(val.equalsIgnoreCase("true") ? 1 : 0);
        return(-200);
    }

    public void setVirtualPTZ(boolean enabled) {
        m_params.put("virtual_ptz", enabled ? "true" : "false");
    }

    public int getVirtualPTZ() {
        String val = m_params.get("virtual_ptz");
        if(val!=null) return(val.equalsIgnoreCase("true") ? 1 : 0);
        return(-200);
    }

    public void setEnhancement(boolean enabled) {
        m_params.put("enhance", enabled ? "true" : "false");
    }

    public int getEnhancement() {
        String val = m_params.get("enhance");
        if(val!=null) return(val.equalsIgnoreCase("true") ? 1 : 0);
        return(-200);
    }

    public void setCanArchive(boolean enabled) {
        m_params.put("can_archive", enabled ? "true" : "false");
    }

    public int getCanArchive() {
        String val = m_params.get("can_archive");
        if(val!=null) return(val.equalsIgnoreCase("true") ? 1 : 0);
        return(-200);
    }

    public void setCanPlaybackArchive(boolean can) {
        m_params.put("archive_playback", can ? "true" : "false");
    }

    public int getCanPlaybackArchive() {
        String val = m_params.get("archive_playback");
        if(val!=null) return(val.equalsIgnoreCase("true") ? 1 : 0);
        return(-200);
    }

    public void setIsArchivePresent(boolean is_arch_pres) {
        m_params.put("is_archive_present", is_arch_pres ? "true" : "false");
    }

    public int getIsArchivePresent() {
        String val = m_params.get("is_archive_present");
        if(val!=null) return(val.equalsIgnoreCase("true") ? 1 : 0);
        return(-200);
    }

    public void setIsArchiving(boolean is_archiving) {
        m_params.put("is_archiving", is_archiving ? "true" : "false");
    }

    public int getIsArchiving() {
        String val = m_params.get("is_archiving");
        if(val!=null) return(val.equalsIgnoreCase("true") ? 1 : 0);
        return(-200);
    }

    public void setMotionDetection(boolean enabled) {
        m_params.put("motion", enabled ? "true" : "false");
    }

    public int getMotionDetection() {
        String val = m_params.get("motion");
        if(val!=null) return(val.equalsIgnoreCase("true") ? 1 : 0);
        return(-200);
    }

    public void setAlarmInputs(boolean enabled) {
        m_params.put("alarm_in", enabled ? "true" : "false");
    }

    public int getAlarmInputs() {
        String val = m_params.get("alarm_in");
        if(val!=null) return(val.equalsIgnoreCase("true") ? 1 : 0);
        return(-200);
    }

    public void setAlarmOutputs(boolean enabled) {
        m_params.put("alarm_out", enabled ? "true" : "false");
    }

    public int getAlarmOutputs() {
        String val = m_params.get("alarm_out");
        if(val!=null) return(val.equalsIgnoreCase("true") ? 1 : 0);
        return(-200);
    }

    public void setCanDetectFaces(boolean can) {
        m_params.put("face_detect", can ? "true" : "false");
    }

    public int getCanDetectFaces() {
        String val = m_params.get("face_detect");
        if(val!=null) return(val.equalsIgnoreCase("true") ? 1 : 0);
        return(-200);
    }

    public void setNoCrypto(boolean no_crypto) {
        m_params.put("no_crypto", no_crypto ? "true" : "false");
    }

    /**
     * Unlike the int-returning flag getters, this one reports absence as an empty Optional.
     * Otherwise it gives true only for "true" in any letter case.
     */
    public Optional<Boolean> getNoCrypto() {
        String val = m_params.get("no_crypto");
        return (val == null) ? Optional.empty() : Optional.of(val.equalsIgnoreCase("true"));
    }

    public Optional<String> getCapabilitiesHash() {
        // An empty Optional means the reply carried no capabilities_hash tag.
        return Optional.ofNullable(m_params.get("capabilities_hash"));
    }

    public void setCapabilitiesHash(String hash) {
        m_params.put("capabilities_hash", hash);
    }

    public void setModemModel(String model) {
        m_params.put("modem_model", model);
    }

    public String getModemModel() {
        return(m_params.get("modem_model"));
    }

    /**
     * Raw access by tag name, for fields that have no named accessor. It returns null when the key
     * is absent.
     */
    public String getValue(String param) {
        return(m_params.get(param));
    }

    /**
     * Returns -200 when the key is absent. Present but non-numeric text throws
     * NumberFormatException from Integer.parseInt.
     */
    public int getValueInt(String param) {
        String s = m_params.get(param);
        if(s == null) return(-200);

        return(Integer.parseInt(s));
    }

    /**
     * Same rules as getValueInt, but parsed with Long.parseLong for values outside int range.
     */
    public long getValueLong(String param) {
        String s = m_params.get(param);
        if(s == null) return(-200L);

        return(Long.parseLong(s));
    }

    /**
     * Overloads store a String unchanged, or an int or long converted to its decimal text. In each
     * case any earlier value for the key is replaced.
     */
    public void setValue(String param, String value) {
        m_params.put(param, value);
    }

    public void setValue(String param, int value) {
        m_params.put(param, Integer.toString(value));
    }

    public void setValue(String param, long value) {
        m_params.put(param, Long.toString(value));
    }
}
