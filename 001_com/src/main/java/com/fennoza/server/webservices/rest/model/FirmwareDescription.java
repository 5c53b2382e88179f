/*
 * Holds a firmware package's listing fields, all fixed in the constructor since the class offers
 * only getters. The supported hardware list is stored as passed, so later changes to that list
 * show through.
 */
package com.fennoza.server.webservices.rest.model;

import com.fennoza.utils.firmware.SupportedHardware;
import java.util.List;

/**
 * A stored firmware package as listed to clients; available says whether the node holding it answers.
 */
public class FirmwareDescription
{
    private String filename;
    private List<SupportedHardware> supportedEncoders;
    private String firmwareVersion;
    private boolean noCrypto;
    private boolean signed;
    private String build;
    private boolean available;

    /**
     * Parameter order matters here: noCrypto comes before signed, and available comes last.
     * Swapping two adjacent booleans would still compile without error.
     */
    public FirmwareDescription(String filename, List<SupportedHardware> supportedEncoders, String firmwareVersion, boolean noCrypto, boolean signed, String build, boolean available)
    {
        this.filename = filename;
        this.supportedEncoders = supportedEncoders;
        this.firmwareVersion = firmwareVersion;
        this.noCrypto = noCrypto;
        this.signed = signed;
        this.build = build;
        this.available = available;
    }

    public String getFilename()
    {
        return filename;
    }

    public List<SupportedHardware> getSupportedEncoders()
    {
        return supportedEncoders;
    }

    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    public boolean isNoCrypto()
    {
        return noCrypto;
    }

    public boolean isSigned()
    {
        return signed;
    }

    public String getBuild()
    {
        return build;
    }

    public boolean isAvailable()
    {
        return available;
    }
}
