/*
 * A Jackson bean pairing an encoder's UUID with its display name. It can be built straight from an
 * RBAC principal.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * An encoder named in a CAMS action's metadata. Equal by UUID, so a metadata set holds each
 * encoder once.
 */
public class CamsEncoderInfo {
    @JsonProperty("uuid")
    private UUID uuid;

    @JsonProperty("name")
    private String name;

    public CamsEncoderInfo() { }

    /**
     * Copies the principal's uuid and name at construction, so later renames of the principal are
     * not reflected here.
     */
    public CamsEncoderInfo(RBACPrincipal encoder) {
        this.uuid = encoder.getUuid();
        this.name = encoder.getName();
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name is ignored, so two entries with the same UUID but different names count as one. Two
     * entries with null UUIDs are equal too.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof CamsEncoderInfo && Objects.equals(uuid, ((CamsEncoderInfo) o).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uuid);
    }
}
