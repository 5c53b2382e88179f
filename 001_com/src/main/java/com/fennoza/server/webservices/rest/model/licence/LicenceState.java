/*
 * Bundles a collection of licences and a collection of extensions with an optional sales
 * reference, maintenance end and a no-crypto flag, giving one read-only JSON view of the licence
 * state.
 */
package com.fennoza.server.webservices.rest.model.licence;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.Collection;

public class LicenceState
{
    private Collection<LicenceInfo> licences;
    private Collection<LicenceExtensionInfo> extensions;
    private String salesReferenceNumber;
    private Long maintenanceEnds;
    private boolean noCrypto;
    
    /**
     * The primitive long is boxed into maintenanceEnds, so an object built here always includes
     * that value in the JSON, even when it is 0.
     */
    public LicenceState(Collection<LicenceInfo> licences, Collection<LicenceExtensionInfo> extensions, String salesReferenceNumber, long maintenanceEnds, boolean noCrypto)
    {
        this(licences, extensions);
        this.salesReferenceNumber = salesReferenceNumber;
        this.maintenanceEnds = maintenanceEnds;
        this.noCrypto = noCrypto;
    }
    
    /**
     * Leaves salesReferenceNumber and maintenanceEnds null, so NON_NULL omits both from the JSON,
     * and noCrypto is false.
     */
    public LicenceState(Collection<LicenceInfo> licences, Collection<LicenceExtensionInfo> extensions)
    {
        this.licences = licences;
        this.extensions = extensions;
    }
    
    public Collection<LicenceInfo> getLicences()
    {
        return licences;
    }
    
    public Collection<LicenceExtensionInfo> getExtensions()
    {
        return extensions;
    }
    
    @JsonInclude(Include.NON_NULL)
    public String getSalesReferenceNumber()
    {
        return salesReferenceNumber;
    }
    
    @JsonInclude(Include.NON_NULL)
    public Long getMaintenanceEnds()
    {
        return maintenanceEnds;
    }

    
    public boolean isNoCrypto()
    {
        return noCrypto;
    }

}
