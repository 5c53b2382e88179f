/*
 * Defines the settings schema for automated account-management emails: an on/off flag, three
 * email-template references held as strings, and five numeric timing settings for password reset
 * tokens. The constructor registers each ElementDefinition under its key constant through the
 * inherited put. None is given valid values or a range, so only its declared type limits it here.
 * New-user and password-reset flows have their own first-token validity and renew-threshold keys,
 * while the second-token validity period is one shared key.
 */
package com.fennoza.server.configuration.policy.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;

public class SystemAutomatedEmailAccountManagementPolicyDefinition extends ConfigurationDefinition
{
    public static final String ENABLED = "enabled";
    public static final String NEW_USER_TEMPLATE = "new_user_template";
    public static final String PASSWORD_RESET_TEMPLATE = "password_reset_template";
    public static final String EMAIL_CHANGED_TEMPLATE = "email_changed_template";
    /**
     * The key string has no new-user suffix, unlike its password-reset counterpart, so look it up
     * through this constant rather than by guessing the string.
     */
    public static final String FIRST_TOKEN_VALIDITY_PERIOD_NEW_USER = "first_token_validity_period";
    public static final String FIRST_TOKEN_VALIDITY_PERIOD_PASSWORD_RESET = "first_token_validity_period_password_reset";
    public static final String SECOND_TOKEN_VALIDITY_PERIOD = "second_token_validity_period";
    /**
     * Like the validity-period key above, this key string lacks the new-user suffix that the
     * constant name carries.
     */
    public static final String FIRST_TOKEN_RENEW_THRESHOLD_NEW_USER = "first_token_renew_threshold";
    public static final String FIRST_TOKEN_RENEW_THRESHOLD_PASSWORD_RESET = "first_token_renew_threshold_password_reset";

    public SystemAutomatedEmailAccountManagementPolicyDefinition()
    {
        // Boolean flag that switches the whole feature; no default value is set here.
        ElementDefinition<Boolean> enabled = new ElementDefinition<>();
        enabled.setFriendlyName("Enabled");
        enabled.setDescription("Is automated email account management enabled");
        enabled.setType(ConfigurationDataType.BOOLEAN);
        put(ENABLED, enabled);

        // Stored as a plain STRING; the description calls it a UUID, but this definition does not
        // check that format.
        ElementDefinition<String> templateUser = new ElementDefinition<>();
        templateUser.setFriendlyName("New User Template");
        templateUser.setDescription("The UUID of the template to use for automated new user emails");
        templateUser.setType(ConfigurationDataType.STRING);
        put(NEW_USER_TEMPLATE, templateUser);

        ElementDefinition<String> templatePasswordReset = new ElementDefinition<>();
        templatePasswordReset.setFriendlyName("Password Reset Template");
        templatePasswordReset.setDescription("The UUID of the template to use for automated password reset emails");
        templatePasswordReset.setType(ConfigurationDataType.STRING);
        put(PASSWORD_RESET_TEMPLATE, templatePasswordReset);

        ElementDefinition<String> templateEmailChange = new ElementDefinition<>();
        templateEmailChange.setFriendlyName("Email Changed Template");
        templateEmailChange.setDescription("The UUID of the template to use for automated email changed emails");
        templateEmailChange.setType(ConfigurationDataType.STRING);
        put(EMAIL_CHANGED_TEMPLATE, templateEmailChange);

        // NUMBER with no range, so any long fits the schema. No unit is fixed here either.
        ElementDefinition<Long> firstTokenNewUser = new ElementDefinition<>();
        firstTokenNewUser.setFriendlyName("First Reset Token Validity Period for new user accounts");
        firstTokenNewUser.setDescription("The validity period of the first password reset token for new user accounts");
        firstTokenNewUser.setType(ConfigurationDataType.NUMBER);
        put(FIRST_TOKEN_VALIDITY_PERIOD_NEW_USER, firstTokenNewUser);

        ElementDefinition<Long> firstTokenPasswordReset = new ElementDefinition<>();
        firstTokenPasswordReset.setFriendlyName("First Reset Token Validity Period for password resets");
        firstTokenPasswordReset.setDescription("The validity period of the first password reset token for password resets");
        firstTokenPasswordReset.setType(ConfigurationDataType.NUMBER);
        put(FIRST_TOKEN_VALIDITY_PERIOD_PASSWORD_RESET, firstTokenPasswordReset);

        // Its friendly name and description match the password-reset threshold below, so in
        // displays only the key tells the two apart.
        ElementDefinition<Long> firstTokenRenewNewUser = new ElementDefinition<>();
        firstTokenRenewNewUser.setFriendlyName("First token renew threshold");
        firstTokenRenewNewUser.setDescription("The amount of time in which the same initial token will be reissued during password renew attempts");
        firstTokenRenewNewUser.setType(ConfigurationDataType.NUMBER);
        put(FIRST_TOKEN_RENEW_THRESHOLD_NEW_USER, firstTokenRenewNewUser);

        ElementDefinition<Long> firstTokenRenewPasswordReset = new ElementDefinition<>();
        firstTokenRenewPasswordReset.setFriendlyName("First token renew threshold");
        firstTokenRenewPasswordReset.setDescription("The amount of time in which the same initial token will be reissued during password renew attempts");
        firstTokenRenewPasswordReset.setType(ConfigurationDataType.NUMBER);
        put(FIRST_TOKEN_RENEW_THRESHOLD_PASSWORD_RESET, firstTokenRenewPasswordReset);

        // One second-token validity period serves both the new-user and the password-reset flows.
        ElementDefinition<Long> secondToken = new ElementDefinition<>();
        secondToken.setFriendlyName("Second Reset Token Validity Period");
        secondToken.setDescription("The validity period of the second password reset token");
        secondToken.setType(ConfigurationDataType.NUMBER);
        put(SECOND_TOKEN_VALIDITY_PERIOD, secondToken);
    }
}
