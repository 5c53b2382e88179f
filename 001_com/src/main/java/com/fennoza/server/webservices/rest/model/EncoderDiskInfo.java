/*
 * Builds one disk entry from an ArchiveInfo by index, reading the device and type for that index,
 * and adds the actions object and enabled flag for JSON output.
 */
package com.fennoza.server.webservices.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fennoza.protocol.xml.commands.ArchiveInfo;
import org.json.JSONObject;

/**
 * A disk of an encoder as reported by its archive info.
 */
public class EncoderDiskInfo
{
    private int deviceIndex;
    private String device;
    private String type;
    private String friendlyName;
    private boolean supportsEnabling;
    private Boolean enabled;
    private JSONObject actionList;

    public EncoderDiskInfo()
    {
    }

    /**
     * Reads device and type at the given index. friendlyName starts equal to the type, enabled
     * starts true, and supportsEnabling stays false.
     */
    public EncoderDiskInfo(ArchiveInfo info, int index, JSONObject actions)
    {
        this.deviceIndex = index;
        this.device = info.getDiskDevice(index);
        this.type = info.getDiskType(index);
        this.friendlyName = this.type;
        this.actionList = actions;
        this.enabled = true;
    }

    public EncoderDiskInfo(ArchiveInfo info, int index, JSONObject actions, String friendlyName,
                           boolean supportsEnabling, String type)
    {
        // Runs the basic constructor first, so the device still comes from info, then overrides
        // friendlyName, supportsEnabling and type. For example, a type "y" passed here replaces
        // info's disk type "x", while friendlyName takes only the value given.
        this(info, index, actions);
        this.friendlyName = friendlyName;
        this.supportsEnabling = supportsEnabling;
        this.type = type;
    }

    public int getDeviceIndex()
    {
        return deviceIndex;
    }

    public void setDeviceIndex(int deviceIndex)
    {
        this.deviceIndex = deviceIndex;
    }

    public String getDevice()
    {
        return device;
    }

    public String getType()
    {
        return type;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public boolean isSupportsEnabling()
    {
        return supportsEnabling;
    }

    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
    }

    public Boolean getEnabled()
    {
        return enabled;
    }

    @JsonIgnore
    public JSONObject getActionList()
    {
        return actionList;
    }

    public Object getActions()
    {
        return actionList == null ? null : actionList.toMap();
    }
}
