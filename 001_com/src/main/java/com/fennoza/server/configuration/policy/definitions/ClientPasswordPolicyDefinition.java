package com.fennoza.server.configuration.policy.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;
import com.fennoza.server.configuration.policy.ElementValue;
import com.fennoza.server.configuration.policy.ValidRange;

import java.util.Arrays;

/**
 * Provides definitions for the client password policy.
 */
public class ClientPasswordPolicyDefinition extends ConfigurationDefinition {

    /** Password requires a number. */
    public static final String PASSWORD_REQUIRES_NUMBER = "password_requires_number";
    /** Password requires an uppercase character. */
    public static final String PASSWORD_REQUIRES_UPPERCASE = "password_requires_uppercase";
    /** Password requires a non-alphanumeric character. */
    public static final String PASSWORD_REQUIRES_NONALPHA = "password_requires_nonalpha";
    /** The maximum number of consecutive identical characters allowed with in the password. */
    public static final String PASSWORD_NUMBER_CONSECUTIVE_CHARACTERS = "password_number_consecutive_characters";
    /** The maximum number of days a password remains valid before needing to be changed. */
    public static final String PASSWORD_EXPIRY_PERIOD = "password_expiry_period";
    /** The minimum number of days a user must wait before using the same password again. */
    public static final String PASSWORD_REUSE_PERIOD = "password_reuse_period";
    /** The minimum length of a password. */
    public static final String PASSWORD_MIN_LENGTH = "password_min_length";
    /** Known vulnerable passwords. */
    public static final String PASSWORD_INBUILT_DETECTION = "password_inbuilt_detection";
    /** Password disallowed list. */
    public static final String PASSWORD_CUSTOM_DETECTION = "password_custom_detection";

    /**
     * Registers nine elements, each under its public key constant. The key string, not the local
     * variable name, is what put files the element under.
     */
    public ClientPasswordPolicyDefinition() {
        // Password must contain a number.
        ElementDefinition<Boolean> passwordRequiresNumber = new ElementDefinition<>();
        passwordRequiresNumber.setFriendlyName("Password requires number");
        passwordRequiresNumber.setDescription("Passwords must contain a number.");
        passwordRequiresNumber.setType(ConfigurationDataType.BOOLEAN);
        put(PASSWORD_REQUIRES_NUMBER, passwordRequiresNumber);

        // Password must contain an uppercase character.
        ElementDefinition<Boolean> passwordRequiresUppercase = new ElementDefinition<>();
        passwordRequiresUppercase.setFriendlyName("Password requires uppercase");
        passwordRequiresUppercase.setDescription("Passwords must contain an uppercase character.");
        passwordRequiresUppercase.setType(ConfigurationDataType.BOOLEAN);
        put(PASSWORD_REQUIRES_UPPERCASE, passwordRequiresUppercase);

        // Password must contain a non-alphanumeric character.
        ElementDefinition<Boolean> passwordRequiresNonAlpha = new ElementDefinition<>();
        passwordRequiresNonAlpha.setFriendlyName("Password requires non alpha");
        passwordRequiresNonAlpha.setDescription("Passwords must contain a non-alphanumeric character.");
        passwordRequiresNonAlpha.setType(ConfigurationDataType.BOOLEAN);
        put(PASSWORD_REQUIRES_NONALPHA, passwordRequiresNonAlpha);

        // The maximum number of consecutive identical characters allowed.
        ElementDefinition<Long> passwordConsecutiveCharacters = new ElementDefinition<>();
        passwordConsecutiveCharacters.setFriendlyName("Restrict repeated characters");
        passwordConsecutiveCharacters.setDescription("The number of identical consecutive characters allowed in a password.");
        passwordConsecutiveCharacters.setType(ConfigurationDataType.NUMBER);
        // Only these five Long values are offered. The text beside each is just its label: 0 is
        // shown as "Off" and 1 as "No repeat". The 0L literals are needed because an int literal
        // would make ElementValue<Integer>, which does not match ElementDefinition<Long>.
        passwordConsecutiveCharacters.setValidValues(Arrays.asList(
                new ElementValue<>(0L, "Off"),
                new ElementValue<>(1L, "No repeat"),
                new ElementValue<>(2L, "Allow 2 consecutive characters"),
                new ElementValue<>(3L, "Allow 3 consecutive characters"),
                new ElementValue<>(4L, "Allow 4 consecutive characters")
                 ));
        put(PASSWORD_NUMBER_CONSECUTIVE_CHARACTERS, passwordConsecutiveCharacters);

        // The number of days a user must not reuse the same password for.
        ElementDefinition<Long> passwordReusePeriod = new ElementDefinition<>();
        passwordReusePeriod.setFriendlyName("Password reuse period");
        passwordReusePeriod.setDescription("Number of days before a previous user password can be reused by an account.");
        passwordReusePeriod.setType(ConfigurationDataType.NUMBER);
        // Reuse period runs from 0 to 365 days in steps of 1.
        passwordReusePeriod.setRange(new ValidRange(0L, 365L, 1L));
        put(PASSWORD_REUSE_PERIOD, passwordReusePeriod);

        // The number of days a user has to use a password before it is expired.
        ElementDefinition<Long> passwordExpiryPeriod = new ElementDefinition<>();
        passwordExpiryPeriod.setFriendlyName("Password expiry period");
        passwordExpiryPeriod.setDescription("Number of days that a user account password is valid for from the day it was set.");
        passwordExpiryPeriod.setType(ConfigurationDataType.NUMBER);
        // Same 0 to 365 day bounds as the reuse period. Nothing here checks the two periods
        // against each other.
        passwordExpiryPeriod.setRange(new ValidRange(0L, 365L, 1L));
        put(PASSWORD_EXPIRY_PERIOD, passwordExpiryPeriod);

        // The mininum password length.
        ElementDefinition<Long> passwordMinLength = new ElementDefinition<>();
        passwordMinLength.setFriendlyName("Password minimum length");
        passwordMinLength.setDescription("Require a minimum password length.");
        passwordMinLength.setType(ConfigurationDataType.NUMBER);
        // Allowed from 5 to 32 characters in steps of 1. EncoderPasswordPolicyDefinition uses the
        // same bounds under the same key string.
        passwordMinLength.setRange(new ValidRange(5L, 32L, 1L));
        put(PASSWORD_MIN_LENGTH, passwordMinLength);

        // Use the inbuild list of known vulnerable passwords.
        ElementDefinition<Boolean> detectionInbuilt = new ElementDefinition<>();
        detectionInbuilt.setFriendlyName("Detect passwords based on common words");
        detectionInbuilt.setDescription("Detects and disallows the passwords according to commonly used words and names.");
        detectionInbuilt.setType(ConfigurationDataType.BOOLEAN);
        put(PASSWORD_INBUILT_DETECTION, detectionInbuilt);

        // A list of custom passwords to disallow.
        ElementDefinition<String> detectionCustom = new ElementDefinition<>();
        detectionCustom.setFriendlyName("Custom password detection");
        detectionCustom.setDescription("Detects and disallows the specified passwords.");
        // Declared with String but typed STRING_LIST, so the value is a list of disallowed
        // passwords. No range or length limit is set for the entries.
        detectionCustom.setType(ConfigurationDataType.STRING_LIST);
        put(PASSWORD_CUSTOM_DETECTION, detectionCustom);
    }
}
