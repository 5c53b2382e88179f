/*
 * Holds shared constants; here, the principal name used for the system itself.
 */
package com.fennoza.server;

public class Constants {
    public static final String SYSTEM_PRINCIPAL_NAME = "SYSTEM";
}
