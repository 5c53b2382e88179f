package com.fennoza.protocol.security.crypto;

/**
 * This is a compile-time constant, so changing it means recompiling any code that reads it.
 */
public class CryptoExportRestrictions {
    /**
     * Central switch that can be used to disable encryption in exports.
     */
    public static final boolean DISABLE_ENCRYPTION_FOR_EXPORT = false;
}
