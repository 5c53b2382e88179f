package com.fennoza.server.configuration.policy.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;
import com.fennoza.server.configuration.policy.ValidRange;

/**
 * Provides definitions for the client security policy.
 */
public class ClientSecurityPolicyDefinition extends ConfigurationDefinition {

    /**
     * Each key below is the exact string its element is registered under by put in the
     * constructor.
     */
    public static final String CAN_SAVE_PASSWORDS = "can_save_passwords";
    public static final String CAN_SAVE_USERNAME = "can_save_username";
    public static final String CAN_SAVE_SERVERLIST = "can_save_serverlist";
    public static final String SINGLE_SIGNIN = "single_signin";
    public static final String ACCOUNT_LOCK_OUT_ON_FAILED_LOGIN = "account_lock_out_on_failed_login";
    public static final String VIEWER_TIMEOUT = "viewer_timeout";

    /**
     * Registers six elements. The boolean ones carry only a name, description and type, with no
     * range or valid values.
     */
    public ClientSecurityPolicyDefinition() {
        // The client can save their user password for future logins.
        ElementDefinition<Boolean> canSavePasswords = new ElementDefinition<>();
        canSavePasswords.setFriendlyName("Password");
        canSavePasswords.setDescription("Allow the client to save the password.");
        canSavePasswords.setType(ConfigurationDataType.BOOLEAN);
        put(CAN_SAVE_PASSWORDS, canSavePasswords);

        // The client can save their user name for future logins.
        ElementDefinition<Boolean> canSaveUsername = new ElementDefinition<>();
        canSaveUsername.setFriendlyName("Username");
        canSaveUsername.setDescription("Allow the client to save the user name.");
        canSaveUsername.setType(ConfigurationDataType.BOOLEAN);
        put(CAN_SAVE_USERNAME, canSaveUsername);

        // The client can save the last server list.
        ElementDefinition<Boolean> canSaveServerlist = new ElementDefinition<>();
        canSaveServerlist.setFriendlyName("Server List");
        canSaveServerlist.setDescription("Allow the client to save the server list.");
        canSaveServerlist.setType(ConfigurationDataType.BOOLEAN);
        put(CAN_SAVE_SERVERLIST, canSaveServerlist);

        // Single sign in allows a user to only log onto one client at a time.
        ElementDefinition<Boolean> singleSignin = new ElementDefinition<>();
        singleSignin.setFriendlyName("Single sign in");
        singleSignin.setDescription("A user can only sign in from one application at a time.");
        singleSignin.setType(ConfigurationDataType.BOOLEAN);
        put(SINGLE_SIGNIN, singleSignin);

        // Lock a user out if the maximum number of failed login attempts is met
        ElementDefinition<Long> accountLockOutOnFailedLogin = new ElementDefinition<>();
        accountLockOutOnFailedLogin.setFriendlyName("Account lock out");
        accountLockOutOnFailedLogin.setDescription("A user's account will be locked out on too many failed login attempts.");
        accountLockOutOnFailedLogin.setType(ConfigurationDataType.NUMBER);
        // The failed attempt count runs from 0 to 100 in steps of 1. No label for 0 is defined
        // here.
        accountLockOutOnFailedLogin.setRange(new ValidRange(0L, 100L, 1L));
        put(ACCOUNT_LOCK_OUT_ON_FAILED_LOGIN, accountLockOutOnFailedLogin);

        // Viewer timeout
        ElementDefinition<Long> viewerTimeout = new ElementDefinition<>();
        viewerTimeout.setFriendlyName("Viewer timeout");
        viewerTimeout.setDescription("Viewer timeout");
        viewerTimeout.setType(ConfigurationDataType.NUMBER);
        // 60L * 60L = 3600, so the timeout runs from 0 to 3600 seconds (one hour), matching the
        // "secs" units set below.
        viewerTimeout.setRange(new ValidRange(0L, 60L * 60L, 1L));
        viewerTimeout.setUnits("secs");
        put(VIEWER_TIMEOUT, viewerTimeout);
    }
}
