/*
 * Sends one or more named PTZ presets and receives a count of changes back. The message writes
 * each preset through CameraPresetData.createXMLForAddPreset in list order. parseMessage rebuilds
 * the list from every presets child that parses successfully, appending each through
 * addPresetInfo. The reply carries one integer under changed, and reset clears the list to null
 * and the count to 0.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.CameraPresetData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@PermissionRequired (list = Permission.PermissionType.PTZ_SET_PRESET)
public class AddCameraPresetInfo extends Command
{

    // IN
    private List<CameraPresetData> m_presets = null;
    

    // OUT
    private int m_presetsChanged = 0;
    

    @Override
    protected boolean createMessage(MessagePrinter printer)
    {
        // Requires a non-null list, set through setPresets or addPresetInfo. An empty list yields
        // false and nothing is written.
        if (m_presets.isEmpty()) return false;
        for(final CameraPresetData pres: m_presets) {
            pres.createXMLForAddPreset(printer);
        }
        return true;
    }

    @Override
    protected boolean createReply(MessagePrinter printer)
    {
        // A count of -200 makes createReply return false without writing a changed parameter.
        if (m_presetsChanged == -200)
            return false;
        printer.addParameter("changed", m_presetsChanged);
        return true;
    }

    @Override
    public String getCommandName()
    {
        return "add_camera_preset_info";
    }

    @Override
    public String getMessagePurpose()
    {
        return "Stores the names of PTZ presets";
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException
    {
        NodeList nlst = parser.getChildNodes(parser.getMessageContent());
        for (int i=0; nlst!=null && i<nlst.getLength(); i++) {
            Node node = nlst.item(i);
            String elm = node.getNodeName();
            // Matching ignores case. A preset whose parseXML returns false is dropped, so the list
            // may be shorter than the number of presets elements.
            if (elm.equalsIgnoreCase("presets"))
            {                
                CameraPresetData preset = new CameraPresetData();
                if (preset.parseXML(node))
                    this.addPresetInfo(preset);
            }
        }
        
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException
    {
        NodeList nlst = parser.getChildNodes(parser.getReplyContent());
        for (int i=0; nlst!=null && i<nlst.getLength(); i++) {
            Node node = nlst.item(i);
            String elm = node.getNodeName();
            
            // Only the first "idx" or "changed" child counts, because the loop stops there.
            if (elm.equalsIgnoreCase("idx") || elm.equalsIgnoreCase("changed"))
            {
                // Both tag names feed the same field, so a reply that uses idx instead of changed
                // still fills the count.
                m_presetsChanged = Command.getNodeIntValue(node);
                break;
            }
        }
    }

    @Override
    public void reset()
    {
        m_presets = null;
        m_presetsChanged = 0;
    }
    
    public List<CameraPresetData> getPresets()
    {
        return m_presets;
    }

    public void setPresets(List<CameraPresetData> presets)
    {
        this.m_presets = presets;
    }

    
    public void addPresetInfo(CameraPresetData preset)
    {
        // The list is created on the first add. After reset, the first addPresetInfo therefore
        // starts a new list instead of appending to the old one.
        if (m_presets == null)
            m_presets = new ArrayList<CameraPresetData>();
        
        m_presets.add(preset);
    }
    
    public int getPresetsChanged()
    {
        return m_presetsChanged;
    }

    public void setPresetsChanged(int changed)
    {
        m_presetsChanged = changed;
    }
    
}
