/*
 * Validates login attempts and holds the state shared by concrete login modules.
 * checkLoginPermissible resolves the principal, checks that its type may use the requested role,
 * and applies the single sign-in policy. The static doLogin then checks the account's lock,
 * disable, inactivity, reset and expiry state and returns a LoginResult code. Checked
 * EVLoginException failures are rethrown through Lombok.sneakyThrow, so they leave methods that do
 * not declare them. Per-attempt state lives on the instance: a failure counter, and the username
 * and principal cached by cachePrincipalInfo.
 */
package com.fennoza.server.security.auth;

import com.fennoza.protocol.control.Control;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Lombok;

public abstract class AbstractLoginModule implements LoginModule {

    public static final String LOGIN_EXCEPTION = "Login failed, passwords didn't match.";
    public static final String LOGIN_EXCEPTION_ALREADY_LOGGED_IN = "Login failed, already logged in on a different machine.";
    public static final String LOGIN_EXCEPTION_ACCOUNT_LOCKED = "Login failed, the account has been locked due to too many failed login attempts.";
    public static final String LOGIN_EXCEPTION_ACCOUNT_DISABLED = "Login failed, the account has been disabled by an administrator.";
    public static final String LOGIN_EXCEPTION_ACCOUNT_INACTIVE = "Login failed, the account has been made inactive as it has not logged in for too long a time.";


    protected static ObjectMapper mapper = new ObjectMapper();

    protected final PolicyManager policyManager;
    protected final TfaService tfaService;
    /**
     * Raised in checkLoginPermissible when the name resolves to no principal or when the security
     * policy cannot be read. It is protected, so subclasses can raise it too.
     */
    protected int failureCount = 0;
    protected final PrincipalManagementProvider pmp;
    protected final AppDataManager appDataManager;
    /**
     * Stays empty until cachePrincipalInfo runs, so getPrincipalType returns empty before then.
     */
    private Optional<RBACPrincipal> cachedPrincipal = Optional.empty();
    private Optional<String> cachedUsername = Optional.empty();

    protected AbstractLoginModule(AppDataManager appDataManager, PolicyManager policyManager, TfaService tfaService) {
        this.appDataManager = appDataManager;
        this.pmp = appDataManager.getPrincipalManagementProvider();
        this.policyManager = policyManager;
        this.tfaService = tfaService;
    }

    /**
     * Validates the user data before returning a success response.
     *
     * Checks the user is not: -
     * 1. Locked (too many failed login attempts)
     * 2. Disabled (admin has disabled the account)
     * 3. Inactive (the account has not logged in for too long a time)
     * 4. Password reset required
     * 5. Password expired (for user principals)
     */
    protected static LoginResult doLogin(RBACPrincipal principal, PolicyManager policyManager) {
        // The method is static and cannot see the instance field, so it takes the settings store
        // from the AppDataManager singleton. The checks run in a fixed order and the first one
        // that matches decides the code, so a locked account that also needs a password reset
        // reports ACCOUNT_LOCKED.
        UserSettingsDAO settings = AppDataManager.getInstance().getUserSettingsDB();
        if (settings.isAccountLocked(principal.getUuid())) {
            return new LoginResult(LoginResult.Code.ACCOUNT_LOCKED);
        }
        if (settings.isAccountDisabled(principal.getUuid())) {
            return new LoginResult(LoginResult.Code.ACCOUNT_DISABLED);
        }
        if (settings.isAccountInactive(principal.getUuid())) {
            return new LoginResult(LoginResult.Code.ACCOUNT_INACTIVE);
        }
        boolean resetPass =  settings.isPasswordResetRequired(principal.getUuid());
        if (resetPass) {
            return new LoginResult(LoginResult.Code.CHANGE_PASSWORD);
        }
        if (principal.getType().equals(PrincipalType.User)) {
            long expiryPeriod = 0L;
            long currentTime = 0L;
            long expiryTime = 0L;
            try {
                // Any failure to read the expiry policy ends the login with SERVER_FAILURE rather
                // than skipping the expiry check.
                expiryPeriod = policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_expiry_period", Long.class);
            } catch (Exception ex) {
                return new LoginResult(LoginResult.Code.SERVER_FAILURE);
            }
            currentTime = System.currentTimeMillis();
            expiryTime = settings.getPasswordLastSet(principal.getUuid());
            // The period is in days and is converted to milliseconds. For example, 90 days adds 90
            // × 86,400,000 = 7,776,000,000 ms to the time the password was last set.
            expiryTime += (long) expiryPeriod * 24L * 60L * 60L * 1000L; //in millis
            if (expiryTime < currentTime && expiryPeriod != 0 /*0 implies no expiry */) {
                return new LoginResult(LoginResult.Code.PASSWORD_EXPIRED);
            }
        }
        return LoginResult.OK;
    }

    // Encoder principals may only log in under role 2; other principal types are unrestricted
    private boolean doesPrincipalSupportRole(PrincipalType type, int role)
    {
        if (PrincipalType.Encoder.equals(type)) {
            switch (role) {
                case Control.ENCODER_ROLE:
                    return true;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Only User principals are checked; every other principal type passes. A locked user produces
     * an EVLoginException that carries an ACCOUNT_LOCKED result, which the catch rethrows
     * unchecked.
     */
    protected void assertNotLocked(RBACPrincipal principal) {
        try {
            if (PrincipalType.User.matchesType(principal)) {
                UserSettingsDAO us = AppDataManager.getInstance().getUserSettingsDB();
                if (us.isAccountLocked(principal.getUuid())) {
                    throw new EVLoginException(new LoginResult(LoginResult.Code.ACCOUNT_LOCKED),
                            "User account locked out.");
                }
            }
        } catch (Throwable u) {
            throw Lombok.sneakyThrow(u);
        }

    }

    /**
     * An identifier that matches more than one principal becomes a login failure. An unknown name
     * returns an empty Optional, which the caller handles. With allowEmail false, only the
     * principal name is matched.
     */
    protected Optional<RBACPrincipal> getPrincipalByNameOrEmail(String userName, boolean allowEmail) throws EVLoginException {
        try {
            return allowEmail ? pmp.getPrincipalByNameOrEmail(userName) : pmp.getPrincipal(userName);
        } catch (RBACAmbiguousIdentifierException ex) {
            throw new EVLoginException("Got exception while processing login - invalid principal name ");
        }
    }

    /**
     * The method returns normally when the login may go ahead. Otherwise it throws
     * EVLoginException without declaring it, because the outer catch rethrows every Throwable via
     * sneakyThrow.
     */
    protected void checkLoginPermissible(int controlType, ControlID controlID, String userName, boolean allowEmail) {

        try {
            // The supplier runs only when no principal is found, so the failure count rises once
            // per unknown name.
            RBACPrincipal principal = getPrincipalByNameOrEmail(userName, allowEmail).orElseThrow(() -> {
                failureCount++;
                return new EVLoginException("Got exception while processing login - invalid principal name ");
            });

            if (!doesPrincipalSupportRole(principal.getType(), controlType)) {
                throw new EVLoginException("Got exception while processing login - principal is requesting under invalid role");
            }
            boolean singleSignin = false;
            try {
                singleSignin = policyManager.getEffectivePolicyElement(PolicyType.CLIENT_SECURITY_POLICY, principal, "single_signin", Boolean.class);
            } catch (PolicyManagerException e) {
                failureCount++;
                throw new EVLoginException("Got exception while processing login - Could not retrieve CLIENT_SECURITY_POLICY for user ");
            }

            if (singleSignin) {
                // Under single sign-in, a viewer login with a null or empty custom host ID gets
                // the generic password-mismatch message rather than a distinct error.
                if (singleSignin && controlType == Control.VIEWER_ROLE && (controlID.getCustomHostID() == null || controlID.getCustomHostID().equals(""))) {
                    throw new EVLoginException(LOGIN_EXCEPTION);
                }
                // The lookup uses the name as typed. If it was an email, it may not match sessions
                // recorded under the principal name.
                if (singleSignin && controlType == Control.VIEWER_ROLE && isAlreadySignedIn(userName, controlType, controlID)) {
                    throw new EVLoginException(new LoginResult(LoginResult.Code.ALREADY_LOGGED_IN), LOGIN_EXCEPTION_ALREADY_LOGGED_IN);
                }
            }
        } catch (Throwable u){
            throw Lombok.sneakyThrow(u);
        }
    }

    /**
     * The check is true if any session for this principal and role has a non-null custom host ID
     * that differs from the caller's. Sessions with a null host ID and sessions on the same host
     * do not count.
     */
    private boolean isAlreadySignedIn(String username, int type, ControlID controlId) {
        return ControlLookup.instance().getSessionsByPrincipalAndRole(username, Control.roleToString(type)).stream()
                .anyMatch((s) -> (s.controlId.getCustomHostID() != null && !s.controlId.getCustomHostID().equals(controlId.getCustomHostID())));
    }

    @Override
    public int getFailureCount() {
        return failureCount;
    }

    @Override
    public Optional<String> getUsername() {
        return cachedUsername;
    }

    @Override
    public Optional<PrincipalType> getPrincipalType() {
        return cachedPrincipal.map(RBACPrincipal::getType);
    }

    /**
     * This lookup always accepts email, whatever allowEmailLogin says. A null userName leaves
     * cachedUsername empty.
     */
    protected void cachePrincipalInfo(String userName) throws RBACAmbiguousIdentifierException {
        this.cachedUsername = Optional.ofNullable(userName);
        this.cachedPrincipal = pmp.getPrincipalByNameOrEmail(userName);
    }

    @Override
    public Optional<String> getAppId() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getDevicePasswordId() {
        return Optional.empty();
    }

    @Override
    public void addModuleSpecificPasswordRules(Map<String, Object> rules) {

    }


    public boolean allowEmailLogin(Map<String, String> options) {
        return allowEmailLogin(options.get("options"));
    }

    /**
     * The options string is split on commas and each token is compared exactly, with no trimming.
     * "A,ALLOW_EMAIL_LOGIN" enables email login, but "A, ALLOW_EMAIL_LOGIN" does not, and a null
     * string gives false.
     */
    public boolean allowEmailLogin(String moduleOptions) {
        boolean emaillogin = false;
        if (moduleOptions != null) {
            List<String> options = Arrays.asList(moduleOptions.split(","));
            emaillogin = options.contains("ALLOW_EMAIL_LOGIN");
        }
        return emaillogin;
    }

    @Override
    public boolean checkAppPassword(RBACPrincipal user, AppSpecificAccount appSpecificAccount, String controlId) {
        return false;
    }

}
