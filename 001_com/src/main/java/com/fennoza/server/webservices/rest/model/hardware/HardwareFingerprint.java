/*
 * Bundles a node's host id and node id with an optional AnonymousHardwareInfo; with NON_NULL in
 * force, leaving that nested object unset drops it from the JSON instead of writing null.
 */
package com.fennoza.server.webservices.rest.model.hardware;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Host id of a node, its id, and (if asked for) its anonymous hardware details.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HardwareFingerprint
{
    private String hostId;
    private String nodeId;
    /**
     * Stored as handed in, not copied, so changes made to it later show in this fingerprint.
     */
    private AnonymousHardwareInfo anonymousHardwareInfo;

    public String getHostId()
    {
        return hostId;
    }

    public void setHostId(String hostId)
    {
        this.hostId = hostId;
    }

    public String getNodeId()
    {
        return nodeId;
    }

    public void setNodeId(String nodeId)
    {
        this.nodeId = nodeId;
    }

    public AnonymousHardwareInfo getAnonymousHardwareInfo()
    {
        return anonymousHardwareInfo;
    }

    public void setAnonymousHardwareInfo(AnonymousHardwareInfo anonymousHardwareInfo)
    {
        this.anonymousHardwareInfo = anonymousHardwareInfo;
    }
}
