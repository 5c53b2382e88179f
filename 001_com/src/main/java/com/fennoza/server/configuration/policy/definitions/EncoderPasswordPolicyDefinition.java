/*
 * Declares the password rules for encoders: three on/off requirements (a number, an uppercase
 * character, a non-alphanumeric character) and a minimum length. Each rule is built as an
 * ElementDefinition with a display name, description and data type, then registered under its key
 * constant, and only the length carries a range. The keys use the same strings as the matching
 * client password keys, but there are no repeat, expiry, reuse or detection rules here.
 */
package com.fennoza.server.configuration.policy.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;
import com.fennoza.server.configuration.policy.ValidRange;

public class EncoderPasswordPolicyDefinition extends ConfigurationDefinition {

    public static final String PASSWORD_REQUIRES_NUMBER = "password_requires_number";
    public static final String PASSWORD_REQUIRES_UPPERCASE = "password_requires_uppercase";
    public static final String PASSWORD_REQUIRES_NONALPHA = "password_requires_nonalpha";
    public static final String PASSWORD_MIN_LENGTH = "password_min_length";

    public EncoderPasswordPolicyDefinition() {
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

        // The mininum password length.
        ElementDefinition<Long> passwordMinLength = new ElementDefinition<>();
        passwordMinLength.setFriendlyName("Password minimum length");
        passwordMinLength.setDescription("Require a minimum password length.");
        passwordMinLength.setType(ConfigurationDataType.NUMBER);
        // Lengths from 5 to 32 are accepted, the same bounds as the client password minimum
        // length.
        passwordMinLength.setRange(new ValidRange(5L, 32L, 1L));
        put(PASSWORD_MIN_LENGTH, passwordMinLength);

    }
}
