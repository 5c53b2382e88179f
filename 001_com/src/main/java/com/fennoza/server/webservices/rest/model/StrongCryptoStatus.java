/*
 * Reports strong-crypto capability flags and, optionally, FIPS enforcement and the entities that
 * are not FIPS capable. The JSON names are set per getter with JsonProperty.
 */
package com.fennoza.server.webservices.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * NON_ABSENT drops null values and empty Optionals from the JSON. Passing Optional.empty()
 * therefore leaves out fips_enforced or non_fips_entities entirely, while the two plain booleans
 * are always written.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class StrongCryptoStatus
{
    private final boolean tviV4Supported;
    private final boolean fipsSupported;
    private final Optional<Boolean> fipsEnforced;
    private final Optional<NonStrongCryptoEntities> nonFipsEntities;

    public StrongCryptoStatus(boolean tviV4Supported, boolean fipsSupported,
                              Optional<Boolean> fipsEnforced,
                              Optional<NonStrongCryptoEntities> nonFipsEntities) {
        this.tviV4Supported = tviV4Supported;
        this.fipsSupported = fipsSupported;
        this.fipsEnforced = fipsEnforced;
        this.nonFipsEntities = nonFipsEntities;
    }

    @JsonProperty("tvi_v4_supported")
    public boolean isTviV4Supported() {
        return tviV4Supported;
    }

    @JsonProperty("fips_supported")
    public boolean isFipsSupported() {
        return fipsSupported;
    }

    /**
     * The getter returns the Optional itself, so serializing a present value relies on the mapper
     * supporting Optional.
     */
    @JsonProperty("fips_enforced")
    public Optional<Boolean> isFipsEnforced() {
        return fipsEnforced;
    }

    @JsonProperty("non_fips_entities")
    public Optional<NonStrongCryptoEntities> getNonFipsEntities() {
        return nonFipsEntities;
    }
}
