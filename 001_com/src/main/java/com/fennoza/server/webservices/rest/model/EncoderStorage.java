/*
 * Gathers an encoder's storage picture: flags for support, enabling by pool and mapped storage,
 * plus a map of pools keyed by string and a list of disks. NON_NULL output leaves out the map or
 * list when null, while the three primitive flags are always written.
 */
package com.fennoza.server.webservices.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.List;
import java.util.Map;

/**
 * Storage of an encoder: its pools and disks and how they are enabled.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EncoderStorage
{
    private boolean supported;
    private boolean enableByPool;
    private boolean mappedStorage;
    private Map<String, EncoderStoragePool> storagePools;
    private List<EncoderDiskInfo> disks;

    /**
     * Sets supported to true, so a new object, or a body that omits the flag, counts as supported
     * until setSupported(false) is called.
     */
    public EncoderStorage()
    {
        this.supported = true;
    }

    public boolean isSupported()
    {
        return supported;
    }

    public void setSupported(boolean supported)
    {
        this.supported = supported;
    }

    public boolean isEnableByPool()
    {
        return enableByPool;
    }

    public void setEnableByPool(boolean enableByPool)
    {
        this.enableByPool = enableByPool;
    }

    public boolean isMappedStorage()
    {
        return mappedStorage;
    }

    public void setMappedStorage(boolean mappedStorage)
    {
        this.mappedStorage = mappedStorage;
    }

    public Map<String, EncoderStoragePool> getStoragePools()
    {
        return storagePools;
    }

    public void setStoragePools(Map<String, EncoderStoragePool> storagePools)
    {
        this.storagePools = storagePools;
    }

    public List<EncoderDiskInfo> getDisks()
    {
        return disks;
    }

    public void setDisks(List<EncoderDiskInfo> disks)
    {
        this.disks = disks;
    }
}
