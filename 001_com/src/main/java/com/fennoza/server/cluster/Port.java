/*
 * Serializable, Jackson-bound description of one listening port. Two ports are equal only when
 * number, purpose and transport all match.
 */
package com.fennoza.server.cluster;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Objects;

/**
 * A listening port of a node: number, purpose and transport, as held in control_ports, e.g.
 * {"port":9300, "type":"MUX", "protocol":"UDP"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Port implements Serializable {
    private int port;
    private PortPurpose type;
    private Protocol protocol;

    /**
     * The no-argument constructor lets Jackson create the object and fill it through the setters.
     */
    public Port() {
    }

    public Port(int port, PortPurpose type, Protocol protocol) {
        this.port = port;
        this.type = type;
        this.protocol = protocol;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public PortPurpose getType() {
        return type;
    }

    public void setType(PortPurpose type) {
        this.type = type;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    /**
     * The purpose and transport, which identify a port of a node whatever its number.
     */
    @JsonIgnore
    public PortType getPortTypeObject() {
        return new PortType(type, protocol);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Port)) {
            return false;
        }
        Port other = (Port) o;
        // The enums are compared with ==, which is enough because each constant has a single
        // instance.
        return port == other.port && type == other.type && protocol == other.protocol;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so ports behave correctly as set and
        // map keys.
        return Objects.hash(port, type, protocol);
    }
}
