/*
 * Declares the two-factor settings a client policy can hold: a TOTP mode chosen from three string
 * values, a backup code count chosen from a fixed set of numbers, and an on/off flag for app
 * specific passwords. The constructor builds each ElementDefinition, sets its display name,
 * description and data type, attaches allowed values where there are any, and registers it under
 * its public key constant.
 */
package com.fennoza.server.configuration.policy.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;
import com.fennoza.server.configuration.policy.ElementValue;

import java.util.Arrays;

public class ClientTfaPolicyDefinition extends ConfigurationDefinition {

    /** The Time-based One-time Password mode, can be off, optional, or mandatory. */
    public static final String TOTP_MODE = "totp_mode";
    /**
     * These are the stored values for TOTP_MODE, and the constructor also derives their display
     * labels from them, so changing the text here changes both.
     */
    public static final String TOTP_MODE_OFF = "off";
    public static final String TOTP_MODE_OPTIONAL = "optional";
    public static final String TOTP_MODE_MANDATORY = "mandatory";

    /** The number of Time-based One-time Password backup codes to supply. */
    public static final String TOTP_NUMBER_BACKUPS = "totp_backups";

    /** Whether app specific passwords are enabled. */
    public static final String APP_SPECIFIC_PASSWORDS = "app_specific_passwords";

    public ClientTfaPolicyDefinition() {
        // Time-based One-time Password Mode
        ElementDefinition<String> totpMode = new ElementDefinition<>();
        totpMode.setFriendlyName("Mode");
        totpMode.setDescription("TOTP mode");
        totpMode.setType(ConfigurationDataType.STRING);
        // Each label is the value with its first letter upper-cased and the rest lower-cased, e.g.
        // "optional" becomes "O" + "ptional" = "Optional"; substring(0, 1) needs each mode
        // constant to be non-empty.
        totpMode.setValidValues(Arrays.asList(
                new ElementValue<>(TOTP_MODE_OFF, TOTP_MODE_OFF.substring(0, 1).toUpperCase() + TOTP_MODE_OFF.substring(1).toLowerCase()),
                new ElementValue<>(TOTP_MODE_OPTIONAL, TOTP_MODE_OPTIONAL.substring(0, 1).toUpperCase() + TOTP_MODE_OPTIONAL.substring(1)
                        .toLowerCase()),
                new ElementValue<>(TOTP_MODE_MANDATORY, TOTP_MODE_MANDATORY.substring(0, 1).toUpperCase()
                        + TOTP_MODE_MANDATORY.substring(1).toLowerCase())
        ));
        put(TOTP_MODE, totpMode);

        // Time-based One-time Password Number of Backups
        ElementDefinition<Long> totpBackups = new ElementDefinition<>();
        totpBackups.setFriendlyName("TOTP backups");
        totpBackups.setDescription("The number of backup codes supplied");
        totpBackups.setType(ConfigurationDataType.NUMBER);
        // Only these four counts are offered, and 0 is the entry labelled Off.
        totpBackups.setValidValues(Arrays.asList(
                new ElementValue<>(0L, "Off"),
                new ElementValue<>(4L, "4 backup codes"),
                new ElementValue<>(6L, "6 backup codes"),
                new ElementValue<>(8L, "8 backup codes")
        ));
        put(TOTP_NUMBER_BACKUPS, totpBackups);

        // App specific passwords
        ElementDefinition<Boolean> appSpecificPasswords = new ElementDefinition<>();
        appSpecificPasswords.setFriendlyName("App Specific Passwords");
        appSpecificPasswords.setDescription("Enable app specific passwords");
        appSpecificPasswords.setType(ConfigurationDataType.BOOLEAN);
        put(APP_SPECIFIC_PASSWORDS, appSpecificPasswords);
    }
}
