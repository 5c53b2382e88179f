/*
 * Holds the preset list of one encoder input, together with the encoder's identity and a preset
 * limit, and moves it between XML, a settings cache and other instances. parseXML and
 * fromSettingsCache fill fields from their sources, and createXML writes them back as a "presets"
 * section. assign and merge combine two instances with opposite precedence. The value -200 in the
 * input and limit fields, null identity fields and an empty map together mark data as unset, which
 * isEmpty checks and assign and merge rely on.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.utils.configuration.SettingNode;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CameraPresetData implements Serializable {

    /**
     * Null means unknown; assign skips a null incoming value, and merge fills this field only
     * while it is null.
     */
    private UUID               m_encoderId    = null;
    private String             m_encoderName  = null;
    /**
     * -200 marks the input as unset; isEmpty, assign and merge all test for this exact value.
     */
    private int                m_input        = -200;
    private int                m_max_presets  = -200;
    /**
     * Being a LinkedHashMap, it keeps insertion order, so createXML writes names in the order they
     * were added rather than sorted by index; a repeated index replaces the name but keeps its
     * first position.
     */
    private Map<Integer,String> m_presets      = new LinkedHashMap<>();               // index -> name

    public CameraPresetData() {
        // nothing to do here
    }

    public CameraPresetData(int input) {
        m_input = input;
    }

    public CameraPresetData(UUID encoderId, int input) {
        m_encoderId = encoderId;
        m_input = input;
    }

    public CameraPresetData(String encoderName, int input) {
        m_encoderName = encoderName;
        m_input       = input;
    }

    /**
     * Copies the preset map into a new map, so later additions on either instance do not show up
     * in the other.
     */
    public CameraPresetData(CameraPresetData cpd) {
        m_encoderId   = cpd.getEncoderId();
        m_encoderName = cpd.getEncoderName();
        m_input       = cpd.getCameraInputId();
        m_max_presets = cpd.getMaxPresets();
        m_presets = new LinkedHashMap<>(cpd.getPresets());
    }

    public void addPreset(int idx, String name) {
        // setPresets accepts null and stores an empty map instead; the map is still rebuilt here if missing.
        if(m_presets == null) {
            // init
            m_presets = new LinkedHashMap<>();
        }
        m_presets.put(idx, name);
    }

    @Override
    public boolean equals(Object arg) {
        if(arg == null) return false;
        if(!(arg instanceof CameraPresetData)) return false;
        CameraPresetData cpd = (CameraPresetData) arg;
        // Compares every field including the preset map; map equality ignores insertion order, so
        // {1:"A",2:"B"} equals {2:"B",1:"A"}.
        return ( Objects.equals(m_encoderId, cpd.getEncoderId())     &&
                 Objects.equals(m_encoderName, cpd.getEncoderName()) &&
                 m_input        == cpd.getCameraInputId() &&
                 m_max_presets  == cpd.getMaxPresets()    &&
                 m_presets.equals(cpd.getPresets()) );
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects get equal hash codes.
        return Objects.hash(m_encoderId, m_encoderName, m_input, m_max_presets, m_presets);
    }

    /**
     * Walks only direct children and matches tag names ignoring case. Fields whose tags are absent
     * keep their current values, so parsing onto an existing instance updates it in place. Always
     * returns true, even when a preset is skipped.
     */
    public boolean parseXML(Node node) {
        NodeList  children = node.getChildNodes();
        for(int i=0; children != null && i<children.getLength(); i++) {
            Node n = children.item(i);
            String child_tag = n.getNodeName();
            if(child_tag.equalsIgnoreCase("name")) {
                // name
                NamedNodeMap attribs = n.getAttributes();
                // A "name" element without an idx attribute is silently ignored.
                Node id_node = attribs.getNamedItem("idx");
                if(id_node != null && id_node.getNodeName().equals("idx") ) {
                    int idx = Command.parseInt(id_node.getNodeValue());
                    String name = Command.getNodeStringValue(n);
                    // A negative index or a missing text value logs a warning and drops only that
                    // preset; the loop continues with the next child.
                    if(idx < 0 || name == null) {
                        NodeList l = id_node.getChildNodes();
                        int len = (l != null ? l.getLength() : 0);
                        Slf4jLoggerManager.getSystemLogger()
                                .warn("Failed to parse Camera Preset, idx = " + idx +
                                        " (node = " + Command.getNodeStringValue(id_node) + ", " +
                                        id_node + ", " + id_node.getLocalName() + ", " +
                                        id_node.getNodeType() + ", " + id_node.getNodeValue() + ", " + len);
                    }
                    else {
                        // Repeated indexes overwrite: two elements with idx="3" leave the later
                        // name.
                        addPreset(idx, name);
                    }
                }
            }
            else if(child_tag.equalsIgnoreCase("max_presets")) {
                // max_presets
                m_max_presets = Command.parseInt(Command.getNodeStringValue(n));
            }
            else if(child_tag.equalsIgnoreCase("input")) {
                m_input = Command.getNodeIntValue(n);
            }
            else if(child_tag.equalsIgnoreCase("encoderId")) {
                m_encoderId = Command.getNodeUUIDValue(n);
            }
            else if(child_tag.equalsIgnoreCase("encoder_name")) {
                m_encoderName = Command.getNodeStringValue(n);
            }
        }
        return true;
    }

    public void createXML(MessagePrinter printer) {
        createXML(printer, false);
    }
    public void createXMLForAddPreset(MessagePrinter printer) {
        createXML(printer, true);
    }

    /**
     * With addPreset false, only max_presets and the names are written; the add-preset form also
     * writes encoderId, encoder_name and input. Each preset becomes a name parameter carrying its
     * index as the idx attribute, so entry 2 -> "Door" yields a name of "Door" with idx "2".
     */
    private void createXML(MessagePrinter printer, boolean addPreset) {
        printer.addOpenSection("presets");
        if(addPreset) {
            // The UUID is written in its string form; a null id is passed on as null.
            printer.addParameter("encoderId", (m_encoderId == null ? null : m_encoderId.toString()));
            printer.addParameter("encoder_name", m_encoderName);
            printer.addParameter("input", m_input);
        }
        printer.addParameter("max_presets", m_max_presets);
        for(int idx : m_presets.keySet()) {
            String name = m_presets.get(idx);
            Map<String,String> attribs = new HashMap<>();
            attribs.put("idx", Integer.toString(idx));
            printer.addParameter("name", name, attribs);
        }
        printer.addCloseSection("presets");
    }

    @Override
    public String toString() {
        return "[encoder: " +m_encoderName + "(" + m_encoderId + ") input: " + m_input + " presets = " + m_presets + "]";
    }

    /**
     * Overwrites this instance with every field that is set in cpd, so incoming values win; unset
     * incoming fields (null or -200) leave the current ones.
     */
    public void assign(CameraPresetData cpd) {
        if(cpd.getEncoderId() != null) {
            m_encoderId = cpd.getEncoderId();
        }
        if(cpd.getEncoderName() != null) {
            m_encoderName = cpd.getEncoderName();
        }
        if(cpd.getCameraInputId() != -200) {
            m_input = cpd.getCameraInputId();
        }
        if(cpd.getMaxPresets() != -200) {
            // A different preset limit discards all current presets before the incoming ones are
            // added. Example: this has limit 8 with {1:"A"} and cpd has limit 16 with {2:"B"},
            // giving {2:"B"}. With equal limits the result is {1:"A",2:"B"}, and an index present
            // in both takes cpd's name.
            if(cpd.getMaxPresets() != m_max_presets) {
                m_presets.clear();
            }
            m_max_presets = cpd.getMaxPresets();
        }
        if(cpd.getPresets() != null) {
            m_presets.putAll(cpd.getPresets());
        }
    }

    /**
     * Works the other way from assign: only fields still unset here take cpd's values, and an
     * index already present keeps its current name, so merging {1:"X",4:"D"} into {1:"A"} gives
     * {1:"A",4:"D"}.
     */
    public void merge(CameraPresetData cpd) {
        if (m_encoderId == null) {
            m_encoderId = cpd.getEncoderId();
        }
        if (m_encoderName == null) {
            m_encoderName = cpd.getEncoderName();
        }
        if (m_input == -200) {
            m_input = cpd.getCameraInputId();
        }
        if (m_max_presets == -200) {
            m_max_presets = cpd.getMaxPresets();
        }
        if(cpd.getPresets() != null) {
            for (int idx : cpd.getPresets().keySet()) {
                String name = cpd.getPresets().get(idx);
                if(!m_presets.containsKey(idx)) {
                    m_presets.put(idx, name);
                }
            }
        }
    }

    /**
     * True only while every field still holds its unset value, as after the no-argument
     * constructor.
     */
    public boolean isEmpty() {
        return ( m_encoderId    == null &&
                m_encoderName  == null &&
                m_input        == -200 && m_max_presets == -200 &&
                m_presets.isEmpty() );
    }

    public UUID getEncoderId() { return m_encoderId; }
    public void setEncoderId(UUID encoderId) { m_encoderId = encoderId; }

    public String getEncoderName() { return m_encoderName; }
    public void setEncoderName(String name) { m_encoderName = name; }

    public int getCameraInputId() { return m_input; }
    public void setCameraInputId(int id) { m_input = id; }

    public int getMaxPresets() { return m_max_presets; }
    public void setMaxPresets(int max) { m_max_presets = max; }

    /**
     * Returns the live map, not a copy; changes made by the caller alter this object and its
     * equals and hashCode results.
     */
    public Map<Integer,String> getPresets() { return m_presets; }
    public void setPresets(Map<Integer,String> presets) { m_presets = (presets == null ? new LinkedHashMap<>() : presets); }

    /**
     * Reads each entry by its setting name; values are cast to String and parsed. Any failure,
     * such as a non-numeric input or a malformed UUID, is swallowed, so only that entry is
     * skipped. Unknown setting names are ignored.
     */
    public void fromSettingsCache(Map<SettingNode, Object> settings) {

        settings.forEach((setting, value) -> {

            try {
                switch (setting.getSetting()) {
                    case "encoderId":
                        m_encoderId = UUID.fromString((String) value);
                        break;
                    case "encoder_name":
                        m_encoderName = (String) value;
                        break;
                    case "input":
                        m_input = Integer.parseInt((String) value);
                        break;
                    case "max_presets":
                        m_max_presets = Integer.parseInt((String) value);
                        break;
                    case "name":
                        // For preset names the index comes from the setting's ID, while the value
                        // supplies the name.
                        int idx = Integer.parseInt(setting.getID());
                        addPreset(idx, value.toString());
                        break;
                }
            } catch (Exception ignored) {
            }
        });
    }
}
