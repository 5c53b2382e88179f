/*
 * Carries a reference string and a list of hardware fingerprints as a JSON request body, through
 * plain getters and setters.
 */
package com.fennoza.server.webservices.rest.model.licence;

import com.fennoza.server.webservices.rest.model.hardware.HardwareFingerprint;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.List;

/**
 * On read, JSON fields with no matching property are skipped instead of failing; on write, a null
 * or empty reference or hardware list is left out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(Include.NON_EMPTY)
public class LicenseRequest
{
    private String reference;
    private List<HardwareFingerprint> hardware;

    public String getReference()
    {
        return reference;
    }

    public void setReference(String reference)
    {
        this.reference = reference;
    }

    public List<HardwareFingerprint> getHardware()
    {
        return hardware;
    }

    public void setHardware(List<HardwareFingerprint> hardware)
    {
        this.hardware = hardware;
    }
}
