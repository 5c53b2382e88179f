/*
 * Holds one licence edition's data for JSON exchange: its id and display name, optional counts,
 * per-device limits, allowed extensions and an encoder flag, all set via the constructor or
 * setters and read back by Jackson through the getters.
 */
package com.fennoza.server.webservices.rest.model.licence;

import com.fennoza.server.licensing.LicenceEdition;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.Collection;

public class LicenceInfo
{
    private String id;
    private String name;
    private Integer total;
    private Integer allocated;
    private Integer maxLicencesPerDevice;
    private Integer minLicencesPerDevice;
    private Collection<String> allowedExtenstions;
    private boolean isEncoder;

    public LicenceInfo()
    {
    }

    /**
     * Copies only the edition's identifier and display name; counts, limits and extensions stay
     * null and isEncoder stays false until their setters are called.
     */
    public LicenceInfo(LicenceEdition licenceEdition)
    {
        this.id = licenceEdition.getIdentifier();
        this.name = licenceEdition.getDisplayName();
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * NON_NULL drops the total from the JSON until setTotal has been called, because the boxed
     * field starts as null.
     */
    @JsonInclude(Include.NON_NULL)
    public Integer getTotal()
    {
        return total;
    }

    /**
     * Takes a primitive int, so once set the total can no longer be cleared back to null through
     * this setter.
     */
    public void setTotal(int total)
    {
        this.total = total;
    }

    @JsonInclude(Include.NON_NULL)
    public Integer getAllocated()
    {
        return allocated;
    }

    public void setAllocated(int allocated)
    {
        this.allocated = allocated;
    }

    @JsonInclude(Include.NON_NULL)
    public Collection<String> getAllowedExtenstions()
    {
        return allowedExtenstions;
    }

    /**
     * Jackson derives the JSON property name "isEncoder" from this getter; unlike the counts, a
     * false value is still written.
     */
    public boolean getIsEncoder()
    {
        return isEncoder;
    }

    public void setEncoder(boolean isEncoder)
    {
        this.isEncoder = isEncoder;
    }

    public void setAllowedExtenstions(Collection<String> allowedExtenstions)
    {
        this.allowedExtenstions = allowedExtenstions;
    }

    /**
     * Without NON_NULL, an unset limit is written to the JSON as null.
     */
    public Integer getMaxLicencesPerDevice()
    {
        return maxLicencesPerDevice;
    }

    public void setMaxLicencesPerDevice(Integer maxLicencesPerDevice)
    {
        this.maxLicencesPerDevice = maxLicencesPerDevice;
    }
    
    public Integer getMinLicencesPerDevice()
    {
        return minLicencesPerDevice;
    }
    
    public void setMinLicencesPerDevice(Integer minLicencesPerDevice) 
    {
        this.minLicencesPerDevice = minLicencesPerDevice;
    }


}
