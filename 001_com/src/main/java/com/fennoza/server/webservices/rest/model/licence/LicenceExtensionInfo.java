/*
 * Takes a licence extension's key and display name at construction, then has its allocated and
 * total counts set separately by the caller.
 */
package com.fennoza.server.webservices.rest.model.licence;

import com.fennoza.server.licensing.LicenceExtension;

/**
 * A licence extension and how many of it are allocated out of the total.
 */
public class LicenceExtensionInfo
{
    private String key;
    private String name;
    /**
     * Both counts are ints that start at 0, so an instance read before the setters run reports 0
     * of 0; for example 3 allocated of a total of 10 leaves 7 free.
     */
    private int allocated;
    private int total;

    public LicenceExtensionInfo(LicenceExtension extension)
    {
        this.key = extension.getKey();
        this.name = extension.getDisplayName();
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    public int getAllocated()
    {
        return allocated;
    }

    public void setAllocated(int allocated)
    {
        this.allocated = allocated;
    }

    public int getTotal()
    {
        return total;
    }

    public void setTotal(int total)
    {
        this.total = total;
    }
}
