/*
 * Request bean carrying the list of control ports to update. It is null unless the setter or
 * deserialization fills it.
 */
package com.fennoza.server.webservices.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * JSON properties other than controlPorts are ignored rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdatableServerInfo
{
    private List<UpdatableAddressPortType> controlPorts;

    public List<UpdatableAddressPortType> getControlPorts() {
        return controlPorts;
    }

    public void setControlPorts(List<UpdatableAddressPortType> controlPorts) {
        this.controlPorts = controlPorts;
    }
}
