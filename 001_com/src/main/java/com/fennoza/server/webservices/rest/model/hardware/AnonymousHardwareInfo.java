/*
 * Holds operating system, Java runtime, memory and processor facts for one node as plain
 * properties, each with a getter and setter, and is Serializable so an instance can travel by Java
 * serialization; every field is a reference type, so a fact that was never gathered stays null
 * rather than 0 or false.
 */
package com.fennoza.server.webservices.rest.model.hardware;

import java.io.Serializable;

/**
 * Hardware and runtime facts about a node, with nothing that identifies it.
 */
public class AnonymousHardwareInfo implements Serializable
{
    /**
     * With no serialVersionUID declared, Java derives one from the class shape, so adding,
     * removing or retyping a field makes instances serialized before the change unreadable.
     */
    private String osVendor;
    private String osFamily;
    private String osVersion;
    private String jreArchitecture;
    private String jreVendor;
    private String jreVersion;
    /**
     * A Long, not an int, so values past 2147483647 fit; null means it was not filled in.
     */
    private Long memory;
    private String processorName;
    private String processorIdentifier;
    /**
     * Physical and logical counts are kept apart; with two threads per core, for example, 8
     * physical cores show as 16 logical ones.
     */
    private Integer processorPhysicalCount;
    private Integer processorLogicalCount;

    public String getOsVendor()
    {
        return osVendor;
    }

    public void setOsVendor(String osVendor)
    {
        this.osVendor = osVendor;
    }

    public String getOsFamily()
    {
        return osFamily;
    }

    public void setOsFamily(String osFamily)
    {
        this.osFamily = osFamily;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public void setOsVersion(String osVersion)
    {
        this.osVersion = osVersion;
    }

    public String getJreArchitecture()
    {
        return jreArchitecture;
    }

    public void setJreArchitecture(String jreArchitecture)
    {
        this.jreArchitecture = jreArchitecture;
    }

    public String getJreVendor()
    {
        return jreVendor;
    }

    public void setJreVendor(String jreVendor)
    {
        this.jreVendor = jreVendor;
    }

    public String getJreVersion()
    {
        return jreVersion;
    }

    public void setJreVersion(String jreVersion)
    {
        this.jreVersion = jreVersion;
    }

    public Long getMemory()
    {
        return memory;
    }

    public void setMemory(Long memory)
    {
        this.memory = memory;
    }

    public String getProcessorName()
    {
        return processorName;
    }

    public void setProcessorName(String processorName)
    {
        this.processorName = processorName;
    }

    public String getProcessorIdentifier()
    {
        return processorIdentifier;
    }

    public void setProcessorIdentifier(String processorIdentifier)
    {
        this.processorIdentifier = processorIdentifier;
    }

    public Integer getProcessorPhysicalCount()
    {
        return processorPhysicalCount;
    }

    public void setProcessorPhysicalCount(Integer processorPhysicalCount)
    {
        this.processorPhysicalCount = processorPhysicalCount;
    }

    public Integer getProcessorLogicalCount()
    {
        return processorLogicalCount;
    }

    public void setProcessorLogicalCount(Integer processorLogicalCount)
    {
        this.processorLogicalCount = processorLogicalCount;
    }
}
