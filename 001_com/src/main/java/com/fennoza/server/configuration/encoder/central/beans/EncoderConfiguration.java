/*
 * The shared base of stored encoder configurations. It holds the id, name, type, scope and version
 * fields common to every kind, and requires each subclass to supply a copy.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fennoza.server.configuration.encoder.central.EncoderConfigurationType;

import java.io.Serializable;
import java.util.UUID;

/**
 * A named encoder configuration (custom PTZ, alarm arming schedule, ...) stored in configdb under
 * a scope: the system or one client's domain. The version is the configdb version of the stored
 * document.
 *
 * @param <T> the concrete configuration, returned by copy
 */
public abstract class EncoderConfiguration<T> implements Serializable {
    /**
     * The fields are protected, so subclasses can set them directly when building their copy.
     */
    protected UUID id;
    protected String name;
    protected EncoderConfigurationType type;
    /**
     * A UUID that is either the system scope or a client domain.
     */
    protected UUID scope;
    /**
     * A UUID, not a counter, so versions can be compared only for equality, not ordered.
     */
    protected UUID version;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EncoderConfigurationType getType() {
        return type;
    }

    public void setType(EncoderConfigurationType type) {
        this.type = type;
    }

    public UUID getScope() {
        return scope;
    }

    public void setScope(UUID scope) {
        this.scope = scope;
    }

    public UUID getVersion() {
        return version;
    }

    public void setVersion(UUID version) {
        this.version = version;
    }

    /**
     * A deep copy, so the stored form can be changed without touching the caller's object.
     */
    public abstract T copy();
}
