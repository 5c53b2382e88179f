/*
 * Plain holder with public fields. Their snake-case names become the JSON keys exactly as written,
 * with no accessors in between.
 */
package com.fennoza.server.webservices.rest.model;

import java.util.List;

/**
 * Encryption part of the server status.
 */
public class EncryptionInfo
{
    public boolean enabled;
    public String v1_fingerprint;
    public String v4_fingerprint;
    public boolean aes_256_enabled;
    public boolean fips_supported;
    public boolean fips_enforced;
    public List<String> protocols;
    public boolean legacy_encryption_enabled;
}
