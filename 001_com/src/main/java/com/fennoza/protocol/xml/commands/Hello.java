/*
 * Holds every field of the hello handshake in one object: session, versions, licensing, capability
 * flags, device identity, and the custom and authentication key-value maps. createHello writes
 * both outgoing messages and replies. parseHello reads both, filling fields only from the child
 * tags present and leaving all other fields at their current values. The custom host id and
 * metadata are kept and sent in encrypted form and are decrypted only by their getters.
 * extractMetaData moves all but the preferred host id into the metadata.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.auth.PasswordUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The initial connection message exchanged between the protocol clients in
 * either connection direction.
 * 
 */

public class Hello extends Command
{
    protected String m_name;
    protected String m_role;
    protected String m_close_timeout;
    protected String m_client_version;
    /**
     * Filled from and written to the custom section. parseHello adds entries to the current map,
     * so keys from an earlier parse remain until reset installs a fresh map.
     */
    protected Map<String, String> m_custom_params;

    protected String m_session;
    protected String m_server_version;
    protected String m_min_server_version;
    protected String m_server_name;
    protected String m_compression;
    /**
     * This Boolean and the other Boolean wrappers stay null until they are set or parsed, and
     * their getters report null as false.
     */
    protected Boolean m_trigger;
    protected long m_sender_id;

    protected String m_device_type;
    /**
     * Holds the encrypted form. setCustomHostid encrypts it, parseHello stores the wire text
     * unchanged, createHello sends it unchanged, and getCustomHostid decrypts it.
     */
    protected String m_custom_hostid;
    protected String m_nick_name;
    /**
     * Encrypted in the same way as m_custom_hostid, using the key string inside setMetaData and
     * getMetaData.
     */
    protected String m_meta_data;
    protected String m_grace_period_remaining;

    protected String m_challenge;
    protected int m_available_licenses;
    protected String m_release_date;
    protected String m_maintenance_ends;
    protected String m_server_uuid;
    protected Boolean m_cluster_capable;
    protected Boolean m_fips_capable;
    protected int m_opt_pkt_size;
    protected int m_handshake_version;
    protected Map<String, String> m_authentication_data;
    /**
     * Raw text of the streams element, written back through the printer's CDATA variant.
     */
    protected String m_streams;
    /**
     * Built by parsing the web_ui text as JSON. It is sent as its toString form, and only when
     * non-null.
     */
    private JSONObject m_web_ui;
    protected Boolean switch_to_preferred_while_streaming;

    public boolean getSwitchToPreferredWhileStreaming()
    {
        // A null value, meaning never set, reads as false.
        return (switch_to_preferred_while_streaming == null ? false : switch_to_preferred_while_streaming.booleanValue());
    }

    public void setSwitchToPreferredWhileStreaming(boolean switchTo)
    {
        this.switch_to_preferred_while_streaming = Boolean.valueOf(switchTo);
    }

    public Hello()
    {
        m_name = null;
        m_role = null;
        m_close_timeout = null;
        m_client_version = null;
        m_custom_params = new HashMap<>();

        m_session = null;
        m_server_version = null;
        m_min_server_version = null;
        m_server_name = null;
        m_compression = null;
        m_trigger = null;
        m_sender_id = -200;
        m_device_type = null;
        m_custom_hostid = null;
        m_nick_name = null;
        m_meta_data = null;
        m_grace_period_remaining = null;

        m_challenge = null;
        m_available_licenses = -200;
        m_release_date = null;
        m_maintenance_ends = null;
        m_server_uuid = null;
        m_cluster_capable = null;
        m_fips_capable = null;
        m_opt_pkt_size = -200;

        // Starts at 1 and changes only through setHandshakeVersion or a parsed handshake_version
        // tag.
        m_handshake_version = 0x01;
        m_authentication_data = new HashMap<>();
        m_streams = null;
        m_web_ui = null;
    }

    @Override
    public void reset()
    {
        m_name = null;
        m_role = null;
        m_close_timeout = null;
        m_client_version = null;
        // Installs a new map instead of clearing the old one, so a map obtained earlier from
        // getCustomParams is detached and no longer filled or sent.
        m_custom_params = new HashMap<>();

        m_session = null;
        m_server_version = null;
        m_min_server_version = null;
        m_server_name = null;
        m_compression = null;
        m_trigger = null;
        m_sender_id = -200;
        m_device_type = null;
        m_custom_hostid = null;
        m_nick_name = null;
        m_meta_data = null;
        m_grace_period_remaining = null;

        m_challenge = null;
        m_release_date = null;
        m_maintenance_ends = null;
        m_server_uuid = null;
        m_cluster_capable = null;
        m_fips_capable = null;
    }

    @Override
    public String getMessagePurpose()
    {
        return "Now Initiating Connection";
    }

    @Override
    public String getCommandName()
    {
        return "hello";
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException
    {
        // Message and reply share one parser; only the DOM node they start from differs.
        parseHello(parser, parser.getMessageContent());
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException
    {
        parseHello(parser, parser.getReplyContent());
    }

    public void parseHello(MessageParser parser, Node content) throws ParseException
    {
        // Each child is matched against an else-if chain of tag names. Unmatched tags, including
        // text nodes, are ignored, and a repeated tag overwrites the earlier value. Because absent
        // tags leave fields untouched, parsing into a reused object keeps values from before
        // unless they are cleared first.
        NodeList items = parser.getChildNodes(content);

        for (int i = 0; i < items.getLength(); ++i)
        {
            Node node = items.item(i);
            String tag = node.getNodeName();
            if (tag.equals("name"))
            {
                m_name = parser.getTextValue(node);
            }
            else if (tag.equals("server"))
            {
                m_server_name = parser.getTextValue(node);
            }
            else if (tag.equals("role"))
            {
                m_role = parser.getTextValue(node);
            }
            else if (tag.equals("version"))
            {
                // The incoming version tag fills the client version, while createHello writes the
                // server version (a client's hello, which has none, its own version) under the same tag.
                m_client_version = parser.getTextValue(node);
            }
            else if (tag.equals("minimum_server_version"))
            {
                m_min_server_version = parser.getTextValue(node);
            }
            else if (tag.equals("session"))
            {
                m_session = parser.getTextValue(node);
            }
            else if (tag.equals("close_timeout"))
            {
                m_close_timeout = parser.getTextValue(node);
            }
            else if (tag.equals("custom"))
            {
                // Entries are added to the existing map, so a key that appears twice keeps its
                // last value.
                parseKeyValueParams(parser, node, m_custom_params);
            }
            else if (tag.equals("avail_licenses"))
            {
                m_available_licenses = super.parseInt(parser.getTextValue(node));
            }
            else if (tag.equals("compress"))
            {
                m_compression = parser.getTextValue(node);
            }
            else if (tag.equals("sender_id"))
            {
                // sender_id is the one field read as a long, matching the long field and getter.
                m_sender_id = super.parseLong(parser.getTextValue(node));
            }
            else if (tag.equals("grace_period_remaining"))
            {
                m_grace_period_remaining = parser.getTextValue(node);
            }
            else if (tag.equals("maint_ends"))
            {
                m_maintenance_ends = parser.getTextValue(node);
            }
            else if (tag.equals("trigger"))
            {
                // parseBoolean yields an int here. Only exactly 1 gives true, and any other result
                // sets false rather than leaving the field null; cluster_capable and fips_capable
                // follow the same rule.
                m_trigger = (super.parseBoolean(parser.getTextValue(node)) == 1) ? true:false;
            }
            else if (tag.equals("devicetype"))
            {
                m_device_type = parser.getTextValue(node);
            }
            else if (tag.equals("customhostid"))
            {
                m_custom_hostid = parser.getTextValue(node);
            }
            else if (tag.equals("nickname"))
            {
                m_nick_name = parser.getTextValue(node);
            }
            else if (tag.equals("metadata"))
            {
                m_meta_data = parser.getTextValue(node);
            }
            else if (tag.equals("challenge"))
            {
                m_challenge = parser.getTextValue(node);
            }
            else if (tag.equals("rel_date"))
            {
                m_release_date = parser.getTextValue(node);
            }
            else if (tag.equals("server_uuid"))
            {
                m_server_uuid = parser.getTextValue(node);
            }
            else if (tag.equals("cluster_capable"))
            {
                m_cluster_capable = (super.parseBoolean(parser.getTextValue(node)) == 1) ? true:false;
            }
            else if (tag.equals("fips_capable"))
            {
                m_fips_capable = (super.parseBoolean(parser.getTextValue(node)) == 1) ? true:false;
            }
            else if (tag.equals("opt_pkt_size"))
            {
                m_opt_pkt_size = super.parseInt(parser.getTextValue(node));
            }
            else if (tag.equals("handshake_version"))
            {
                // Replaces the default of 1 only when the peer actually sends the tag.
                m_handshake_version = super.parseInt(parser.getTextValue(node));
            }
            else if (tag.equals("authenticate"))
            {
                parseKeyValueParams(parser, node, m_authentication_data);
            }
            else if (tag.equals("streams"))
            {
                // Unlike the other tags, the value is the first child's node value, so a CDATA
                // section is taken as it stands.
                m_streams = parseCdataString(node);
            }
            else if (tag.equals("web_ui"))
            {
                try
                {
                    m_web_ui = new JSONObject(parser.getTextValue(node));
                }
                catch (JSONException e)
                {
                    // Malformed JSON aborts the whole parse with ParseException, and fields from
                    // tags earlier in the document are already set by then.
                    throw new ParseException(e);
                }
            }
        }
    }

    private String parseCdataString(Node node)
    {
        // Only the first child is read. For a text or CDATA child that gives its content; for an
        // element child the DOM returns null; an element with no children also gives null.
        org.w3c.dom.Node data = node.getFirstChild();
        if (data != null)
        {
            return data.getNodeValue();
        }
        else
        {
            return null;
        }
    }

    @Override
    protected boolean createErrorReply(MessagePrinter printer)
    {
        // An error reply carries only the available license count, not the full hello body.
        printer.addParameter("avail_licenses", m_available_licenses);
        return true;
    }

    private void parseKeyValueParams(MessageParser parser, Node contents, Map<String, String> map) throws ParseException
    {
        // Each element child with exactly one child node becomes an entry keyed by its tag name;
        // empty elements and elements with mixed content are skipped. For example, a custom
        // section of <a>1</a><b/> adds a=1 and nothing for b.
        NodeList items = parser.getChildNodes(contents);
        for (int i = 0; i < items.getLength(); ++i)
        {
            Node node = items.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getChildNodes().getLength() == 1)
            {
                String tag = node.getNodeName();
                NodeList sub_nodes = node.getChildNodes();
                StringBuffer value = new StringBuffer();
                // The guard above limits this loop to one pass; it reads that single child's text
                // or CDATA.
                for (int j = 0; j < sub_nodes.getLength(); ++j)
                {
                    Node sub_node = sub_nodes.item(j);
                    if (sub_node.getNodeType() == Node.TEXT_NODE)
                    {
                        value.append(((Text) sub_node).getNodeValue());
                    }
                    else if (sub_node.getNodeType() == Node.CDATA_SECTION_NODE)
                    {
                        value.append(((CDATASection) sub_node).getData());
                    }
                    else
                    {
                        // A single child that is neither text nor CDATA is logged, and the key is
                        // still stored with an empty value.
                        Slf4jLoggerManager.getSystemLogger().warn("Unexpected node type found: " + node + ", " + node.getNodeType());
                    }
                }
                map.put(tag, value.toString());
            }
        }
    }

    @Override
    protected boolean createReply(MessagePrinter printer)
    {
        // Reply and message share the same body.
        return createHello(printer);
    }

    @Override
    protected boolean createMessage(MessagePrinter printer)
    {
        return createHello(printer);
    }

    protected boolean createHello(MessagePrinter printer)
    {
        // Every scalar field is handed to the printer on each call, including fields that were
        // never set. How null or default values appear in the output is decided by MessagePrinter.
        printer.addParameter("session", m_session);
        printer.addParameter("close_timeout", m_close_timeout);
        printer.addParameter("server", m_server_name);
        printer.addParameter("role", m_role);
        printer.addParameter("version", m_server_version != null ? m_server_version : m_client_version);
        printer.addParameter("minimum_server_version", m_min_server_version);
        printer.addParameter("name", m_name);
        printer.addParameter("compress", m_compression);
        printer.addParameter("sender_id", m_sender_id);
        printer.addParameter("grace_period_remaining", m_grace_period_remaining);
        printer.addParameter("challenge", m_challenge);
        printer.addParameter("maint_ends", m_maintenance_ends);
        printer.addParameter("server_uuid", m_server_uuid);
        printer.addParameter("cluster_capable", m_cluster_capable);
        printer.addParameter("switch_to_preferred_while_streaming", this.switch_to_preferred_while_streaming);
        printer.addParameter("handshake_version", m_handshake_version);
        printer.addParameter("avail_licenses", m_available_licenses);
        printer.addParameter("trigger", m_trigger);
        printer.addParameter("devicetype", m_device_type);
        printer.addParameter("customhostid", m_custom_hostid);
        printer.addParameter("nickname", m_nick_name);
        printer.addParameter("metadata", m_meta_data);
        printer.addParameter("rel_date", m_release_date);
        printer.addParameter("fips_capable", m_fips_capable);
        printer.addParameter("opt_pkt_size", m_opt_pkt_size);
        // Written through the CDATA variant, mirroring parseCdataString on the read side.
        printer.addCDataParameter("streams", m_streams);
        if (m_web_ui != null)
        {
            printer.addParameter("web_ui", m_web_ui.toString());
        }
        // The custom and authenticate sections are written only when their maps are non-empty.
        // Each entry becomes a child parameter in the map's iteration order, which is unspecified
        // for a HashMap.
        if (m_custom_params.size() > 0)
        {
            printer.addOpenSection("custom");
            m_custom_params.entrySet().stream().forEach(entry -> printer.addParameter(entry.getKey(), entry.getValue()));
            printer.addCloseSection("custom");
        }
        if (m_authentication_data.size() > 0)
        {
            printer.addOpenSection("authenticate");
            m_authentication_data.entrySet().stream().forEach(entry -> printer.addParameter(entry.getKey(), entry.getValue()));
            printer.addCloseSection("authenticate");
        }
        return true;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getServer()
    {
        return m_server_name;
    }

    public void setServer(String server)
    {
        m_server_name = server;
    }

    public String getRole()
    {
        return m_role;
    }

    public void setRole(String role)
    {
        m_role = role;
    }

    public String getClientVersion()
    {
        return m_client_version;
    }

    public void setClientVersion(String version)
    {
        m_client_version = version;
    }

    public String getServerVersion()
    {
        return m_server_version;
    }

    public void setServerVersion(String version)
    {
        m_server_version = version;
    }

    public int getSessionID()
    {
        // The session is held as text and converted with Command.parseInt on every call.
        // setSessionID stores the decimal form, so 42 becomes "42".
        return super.parseInt(m_session);
    }

    public void setSessionID(int session_id)
    {
        m_session = Integer.toString(session_id);
    }

    public long getSenderID()
    {
        return m_sender_id;
    }

    public void setSenderID(long id)
    {
        m_sender_id = id;
    }

    public Map<String, String> getCustomParams()
    {
        return m_custom_params;
    }

    public void setCustomParams(Map<String, String> params)
    {
        m_custom_params = params;
    }

    public int getCloseTimeout()
    {
        // Stored as text just like the session: setCloseTimeout(30) keeps "30", and this converts
        // it back on each call.
        return super.parseInt(m_close_timeout);
    }

    public void setCloseTimeout(int timeout)
    {
        m_close_timeout = Integer.toString(timeout);
    }

    public String getCompression()
    {
        return m_compression;
    }

    public void setCompression(String comp)
    {
        m_compression = comp;
    }

    public boolean getTrigger()
    {
        return (m_trigger == null ? false:m_trigger.booleanValue());
    }

    public void setTrigger(boolean trig)
    {
        m_trigger = Boolean.valueOf(trig);
    }

    public String getDeviceType()
    {
        return m_device_type;
    }

    public void setDeviceType(String device_type)
    {
        m_device_type = device_type;
    }

    public String getCustomHostid()
    {
        // Decrypts with the same key string setCustomHostid uses. It then removes non-ASCII
        // characters, control characters and other-category characters, and trims. For example, a
        // decrypted value with a leading space and a trailing bell character comes back with both
        // removed.
        if (m_custom_hostid == null)
        {
            return null;
        }
        char salt_key[] = "CUSTOM_HOSTID_SALT_PLACEHOLDER".toCharArray();
        String hostId = PasswordUtils.decryptPassword(new String(salt_key), m_custom_hostid);

        // strip non-ASCII
        hostId = hostId.replaceAll("[^\\x00-\\x7F]", "");

        // strip control characters
        hostId = hostId.replaceAll("[\\p{Cntrl}]", "");

        // strip non-printable characters
        hostId = hostId.replaceAll("\\p{C}", "");

        return hostId.trim();
    }

    public void setCustomHostid(String custom_hostid)
    {
        // A null argument leaves the current value in place rather than clearing it; setMetaData
        // does the same.
        if (custom_hostid != null)
        {
            char salt_key[] = "CUSTOM_HOSTID_SALT_PLACEHOLDER".toCharArray();
            m_custom_hostid = PasswordUtils.encryptPassword(new String(salt_key), custom_hostid);
        }
    }

    public String getNickName()
    {
        return m_nick_name;
    }

    public void setNickName(String nick_name)
    {
        m_nick_name = nick_name;
    }

    public String getMetaData()
    {
        // Returns null when nothing was set or parsed, otherwise the decrypted text, which is not
        // cleaned the way the host id is.
        if (m_meta_data == null)
            return null;
        char salt_key[] = "META_DATA_SALT_PLACEHOLDER".toCharArray();
        return PasswordUtils.decryptPassword(new String(salt_key), m_meta_data);

    }

    public void setMetaData(String meta_data)
    {
        if (meta_data != null)
        {
            char salt_key[] = "META_DATA_SALT_PLACEHOLDER".toCharArray();
            m_meta_data = PasswordUtils.encryptPassword(new String(salt_key), meta_data);
        }
    }
    
    /**
     * Returns the first entry that starts with the prefix, matching case-sensitively and without
     * trimming. Returns null when ids is null or nothing matches.
     */
    private String getCustomHostIDs(String id, String [] ids) 
    {
        if(ids ==null)
        {
            return null;
        }
        for(int i = 0;i <  ids.length; ++i)
        {
           if(ids[i].startsWith(id))
           {
               return ids[i];
           }
        }
        return null;
    }
    /**
     * Picks one host id by prefix priority: imei, wmac, appleid, buildserial, androidid, btmac,
     * hddserial, uuid, machine-guid, product-id, then mac. Every other entry is then appended to
     * the metadata. For example, host id "mac:a,imei:1,uuid:x" with metadata "m" picks imei:1 and
     * stores "m,mac:a,uuid:x", encrypted. m_custom_hostid itself is not changed.
     */
    public void extractMetaData()
    {
        String custom_hostid = getCustomHostid();
        String best_hostid = null;
        if (custom_hostid != null)
        {
            // The split does not trim, so an entry written as " imei:1" after a comma and space
            // does not match the imei: prefix.
            String[] ids = custom_hostid.split(",");

            if(ids !=null){
                String id = getCustomHostIDs("imei:",ids);
                if(id != null) {
                    best_hostid = id;
                }
                
                if(best_hostid == null) 
                {
                    String id1 = getCustomHostIDs("wmac:",ids);
                    if(id1 != null) 
                    {
                        best_hostid = id1;
                    }
                }
                
                if(best_hostid == null) 
                {
                    String id1 = getCustomHostIDs("appleid:",ids);
                    if(id1 != null) 
                    {
                        best_hostid = id1;
                    }
                }
                
                if(best_hostid == null) 
                {
                    String id1 = getCustomHostIDs("buildserial:",ids);
                    if(id1 != null) 
                    {
                        best_hostid = id1;
                    }
                }
                if(best_hostid == null) 
                {
                    String id1 = getCustomHostIDs("androidid:",ids);
                    if(id1 != null) 
                    {
                        best_hostid = id1;
                    }
                }
                if(best_hostid == null) 
                {
                    String id1 = getCustomHostIDs("btmac:",ids);
                    if(id1 != null) 
                    {
                        best_hostid = id1;
                    }
                }
                if(best_hostid == null) 
                {
                    String id1 = getCustomHostIDs("hddserial:",ids);
                    if(id1 != null) 
                    {
                        best_hostid = id1;
                    }
                }
                if(best_hostid == null) 
                {
                    String id1 = getCustomHostIDs("uuid:",ids);
                    if(id1 != null) 
                    {
                        best_hostid = id1;
                    }
                }
                if(best_hostid == null) 
                {
                    String id1 = getCustomHostIDs("machine-guid:",ids);
                    if(id1 != null) 
                    {
                        best_hostid = id1;
                    }
                }
                if(best_hostid == null) 
                {
                    String id1 = getCustomHostIDs("product-id:",ids);
                    if(id1 != null) 
                    {
                        best_hostid = id1;
                    }
                }
                if(best_hostid == null) 
                {
                    // Because matching is by prefix, entries starting with wmac: or btmac: never
                    // match the plain mac: check.
                    String id1 = getCustomHostIDs("mac:",ids);
                    if(id1 != null) 
                    {
                        best_hostid = id1;
                    }
                }
                
                // When no prefix matches, only the local variable is set, and the metadata keeps
                // its previous value.
                if (best_hostid == null)
                {
                    best_hostid = custom_hostid;
                }
                else
                {
                    StringBuilder sb = new StringBuilder();
                    String meta_data = getMetaData();
                    if (meta_data != null)
                    {
                        sb.append(meta_data);
                    }
                    // Every entry equal to the chosen id is dropped, duplicates included. Each
                    // call appends to whatever metadata is already stored, so a second call adds
                    // the same entries again.
                    for (String id1 : ids)
                    {
                        if(!id1.equals(best_hostid))
                        {
                                if(sb.length() > 0)
                                {
                                    sb.append(",");
                                }
                                sb.append(id1);
                        }
                    }
                    // Goes through setMetaData so the combined text is stored encrypted, like a
                    // value set directly.
                    setMetaData(sb.toString());
                }
            }
        }
    }

    public void setGracePeriod(String remainingTime)
    {
        m_grace_period_remaining = remainingTime;
    }

    public String getGracePeriod()
    {
        return m_grace_period_remaining;
    }

    public void setAvailableLicenses(int avail)
    {
        m_available_licenses = avail;
    }

    public int getAvailableLicenses()
    {
        return m_available_licenses;
    }

    public void setChallenge(String challenge)
    {
        m_challenge = challenge;
    }

    public String getChallenge()
    {
        return m_challenge;
    }

    public void setReleaseDate(String rel)
    {
        m_release_date = rel;
    }

    public String getReleaseDate()
    {
        return m_release_date;
    }

    public void setMaintenanceEnds(long maint)
    {
        if (maint > 0)
        {
            // maint is taken as epoch milliseconds and formatted in the default time zone. Zero or
            // negative values leave the previous value unchanged.
            m_maintenance_ends = new SimpleDateFormat("yyyMMdd").format(maint);
        }
    }

    public String getMaintenanceEnds()
    {
        return m_maintenance_ends;
    }

    public void setServerUUID(String uuid)
    {
        m_server_uuid = uuid;
    }

    public String getServerUUID()
    {
        return m_server_uuid;
    }

    public void setClusterCapable(boolean capable)
    {
        m_cluster_capable = capable;
    }

    public boolean getClusterCapable()
    {
        return (m_cluster_capable == null ? false : m_cluster_capable.booleanValue());
    }

    public void setFipsCapable(boolean fips_capable)
    {
        m_fips_capable = fips_capable;
    }

    public boolean getFipsCapable()
    {
        return (m_fips_capable == null ? false : m_fips_capable.booleanValue());
    }

    public int getOptPktSize()
    {
        return m_opt_pkt_size;
    }

    public void setOptPktSize(int m_opt_pkt_size)
    {
        this.m_opt_pkt_size = m_opt_pkt_size;
    }

    public String getMinServerVersion()
    {
        return m_min_server_version;
    }

    public void setMinServerVersion(String version)
    {
        m_min_server_version = version;
    }

    public JSONObject getWebUI()
    {
        return m_web_ui;
    }

    public void setWebUI(JSONObject web_ui)
    {
        m_web_ui = web_ui;
    }

    public int getHandshakeVersion()
    {
        return m_handshake_version;
    }

    public void setHandshakeVersion(int handshake_version)
    {
        m_handshake_version = handshake_version;
    }

    public Map<String, String> getAuthenticationData()
    {
        // Returns the live map, so changes made through it appear in the next createHello.
        return m_authentication_data;
    }

    public void setAuthenticationData(Map<String, String> authentication_data)
    {
        m_authentication_data = authentication_data;
    }

    public String getStreams()
    {
        return m_streams;
    }

    public void setStreams(String streamsJsonStr)
    {
        m_streams = streamsJsonStr;
    }

    public void clearCustomParams()
    {
        // Changes the current map in place, which is also the map returned by getCustomParams or
        // passed to setCustomParams.
        m_custom_params.clear();
    }

    public void addCustomParam(String key, String value)
    {
        m_custom_params.put(key, value);
    }
}
