/*
 * Describes one storage pool read from a capabilities JSON entry, with its type, mount point,
 * friendly name, enabling flags, actions and the disks placed in it. The disk list starts empty
 * and callers fill it through getDisks or setDisks. Actions are exposed as a plain map, while the
 * raw JSONObject stays out of the output.
 */
package com.fennoza.server.webservices.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * A storage pool of an encoder, from its capabilities, with the disks found in it.
 */
public class EncoderStoragePool
{
    private String type;
    private String mountPoint;
    private String friendlyName;
    private boolean supportsEnabling;
    /**
     * Left null by both constructors. This class has no NON_NULL rule, so a null is written as
     * null.
     */
    private Boolean enabled;
    private JSONObject actionList;
    private List<EncoderDiskInfo> disks;

    public EncoderStoragePool()
    {
        this.disks = new ArrayList<>();
    }

    /**
     * Reads a pool entry of the encoder's storage capabilities.
     */
    public EncoderStoragePool(JSONObject props)
    {
        // Calls the default constructor first so that disks is an empty list rather than null.
        this();
        // Must run before friendlyName is read, because a missing friendly_name falls back to this
        // type. With neither key present, both stay null.
        this.type = props.optString("type", null);
        this.mountPoint = props.optString("mount_point", null);
        this.friendlyName = props.optString("friendly_name", this.type);
        // A missing supports_enabling key gives false.
        this.supportsEnabling = props.optBoolean("supports_enabling", false);
        // Yields null when actions is missing or is not a JSON object.
        this.actionList = props.optJSONObject("actions");
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getMountPoint()
    {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint)
    {
        this.mountPoint = mountPoint;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName)
    {
        this.friendlyName = friendlyName;
    }

    public boolean getSupportsEnabling()
    {
        return supportsEnabling;
    }

    public void setSupportsEnabling(boolean supportsEnabling)
    {
        this.supportsEnabling = supportsEnabling;
    }

    public Boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setActionList(JSONObject actionList)
    {
        this.actionList = actionList;
    }

    public List<EncoderDiskInfo> getDisks()
    {
        return disks;
    }

    public void setDisks(List<EncoderDiskInfo> disks)
    {
        this.disks = disks;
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
