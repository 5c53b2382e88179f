/*
 * Negotiates which login module serves a client connection, authenticates users by password with
 * optional TOTP or emergency codes, and stores new passwords after checking them against password
 * policy. The first processMessage call picks a LoginModule from the server's enabled auth
 * schemes, FIPS-filtered when enforced, and keeps it in selected. Later calls reuse that module;
 * with none chosen, the password helpers search the enabled schemes for one that knows the user.
 * Password changes pass through validatePassword, a reuse-history check and updatePassword, which
 * writes every enabled module type, records history and clears device passwords in one
 * transaction.
 */
package com.fennoza.server.security.auth;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.PasswordHistoryDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.data.model.dao.TransactionDAO;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.logging.model.beans.LoginMetaData;
import com.fennoza.server.logging.model.beans.TfaMetaData;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.basicauth.BasicLoginModule;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;
import com.fennoza.utils.StreamHelper;
import com.fennoza.utils.auth.PasswordUtils;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.tuple.Tuple2;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import me.gosimple.nbvcxz.Nbvcxz;
import me.gosimple.nbvcxz.matching.match.DictionaryMatch;
import me.gosimple.nbvcxz.resources.Configuration;
import me.gosimple.nbvcxz.resources.ConfigurationBuilder;
import me.gosimple.nbvcxz.resources.Dictionary;
import me.gosimple.nbvcxz.resources.DictionaryBuilder;
import me.gosimple.nbvcxz.scoring.Result;

import org.apache.commons.lang.StringUtils;

/**
 * selected is set once and never cleared here, so the module chosen for the first message serves
 * every later call on the same instance.
 */
public class DefaultLoginManager implements LoginManager {

    public static final String NAME = "BASIC";

    /**
     * Authenticate version value that skips negotiation and uses the BASIC scheme directly.
     */
    public static final int V2 = 200;

    /**
     * Authenticate version value under which an empty request gets an empty reply and other
     * requests negotiate the module from supported_auth_modules.
     */
    public static final int V3 = 300;
    /**
     * Resolves a username or e-mail to a principal for the string-based setPassword overloads.
     */
    private final PrincipalManagementProvider m_pmp;

    /**
     * Module chosen by processMessage; null until then, in which case the getters answer empty and
     * password checks search all enabled schemes instead.
     */
    private LoginModule selected;
    /**
     * Source for nextRandomInt when picking positions in generated passwords.
     */
    private Random random = new SecureRandom();
    private PolicyManager policyManager;
    private ServerSettingDAO serverSettingDAO;
    private AppDataManager appDataManager;
    private final TfaService tfaService;
    private final AppSpecificPasswordService appSpecificPasswordService;
    private final DevicePasswordService devicePasswordService;

    public DefaultLoginManager(PolicyManager policyManager, TfaService tfaService, AppSpecificPasswordService appSpecificPasswordService,
                               DevicePasswordService devicePasswordService) {
        // The principal provider and server settings DAO come from the AppDataManager singleton at
        // construction and are kept for the instance's lifetime.
        this.policyManager = policyManager;
        this.appDataManager = AppDataManager.getInstance();
        this.m_pmp = appDataManager.getPrincipalManagementProvider();
        this.serverSettingDAO = appDataManager.getServerSettingsDB();
        this.tfaService = tfaService;
        this.appSpecificPasswordService = appSpecificPasswordService;
        this.devicePasswordService = devicePasswordService;
    }

    /**
     * Prepares BasicLoginModule with the policy manager and TFA service only when BASIC is in the
     * given list; no other scheme is initialised here.
     */
    public static void init(List<AuthScheme> authSchemes, PolicyManager policyManager, TfaService tfaService) throws EVLoginException {
        if (authSchemes.contains(AuthScheme.BASIC)) {
            BasicLoginModule.init(policyManager, tfaService);
        }

    }

    /**
     * Handles one Authenticate message: on first use it selects a login module, then either stores
     * a new password when new_password is present or hands the message to the module's
     * authenticate step. Replies carry the request's version, and password rule failures come back
     * as reply data rather than as exceptions.
     */
    @Override
    @SneakyThrows
    public Authenticate processMessage(Authenticate authMsg, int controlType, ControlID controlID) throws EVLoginException {
        final Map<String, String> authData = authMsg.getAuthenticationData();

        // Selection runs only while no module is chosen; an empty V3 probe returns before
        // selecting, so the next message negotiates again.
        if (selected == null) {
            boolean fips;
            List<AuthScheme> enabledModules;
            try {
                // With FIPS enforced only FIPS-capable schemes stay eligible; the server's list
                // order is kept and later decides negotiation priority.
                fips = serverSettingDAO.getFipsEnforce();

                enabledModules = serverSettingDAO.getSupportedAuthSchemes().stream()
                                                 .filter(authScheme -> !fips || authScheme.isFips())
                                                 .collect(Collectors.toList());
            } catch (SQLException e) {
                throw new EVLoginException("Failed to get FIPS setting from database.", e);
            }

            // V2 skips negotiation: BASIC is used if the server has it enabled, otherwise the
            // request fails.
            if (authMsg.getVersion() == V2) {
                //V2
                if (enabledModules.contains(AuthScheme.BASIC)) {
                    selected = AuthScheme.BASIC.loginModule(appDataManager, policyManager, appSpecificPasswordService, devicePasswordService, tfaService, fips);
                } else {
                    throw new EVLoginException("Unsupported authentication scheme.");
                }
            }

            // handle if it is an empty request for supported_mode only in version 300
            if (authMsg.getVersion() == V3 && (authMsg.getAuthenticationData().size() == 0)) {
                // this is an empty request, so reply with an empty message of the same version
                Authenticate supportedModeResp = new Authenticate();
                // The reply has no authentication data and selected stays null.
                supportedModeResp.setVersion(V3);
                return supportedModeResp;
            }

            // Reached for V3 with data and for any version not handled above.
            if (selected == null) {
                // A missing supported_auth_modules entry is treated as an empty string; tags that
                // forTag does not recognise are dropped by the Optional filter below.
                String supportedModuleList = Optional.ofNullable(authData.get("supported_auth_modules")).orElse("");

                // clients announce the auth modules they *can* use
                List<AuthScheme> clientModuleList = Arrays.stream(supportedModuleList.split(","))
                        .map(String::trim)
                        .map(AuthScheme::forTag)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(Collectors.toList());

                // Server order wins: the first enabled scheme that the client also lists is used,
                // e.g. server [A, B] with client "B, A" selects A. No overlap throws.
                selected = enabledModules.stream()
                        .filter(clientModuleList::contains)
                        .findFirst()
                        .orElseThrow(() -> new EVLoginException("No mutually enabled authentication mode"))
                        .loginModule(appDataManager, policyManager, appSpecificPasswordService, devicePasswordService, tfaService, fips);
            }

        }

        // A new_password entry turns the message into a password-set request instead of an
        // authentication attempt.
        boolean newPasswordProvided = authData.containsKey("new_password");

        if (newPasswordProvided) {
            // The module checks the request and returns both a prepared reply and the credentials
            // to store.
            Tuple2<Authenticate, Credentials> passwordValidationResult = selected.validateNewPassword(controlType, controlID, authData);
            Authenticate rslt = passwordValidationResult.left;
            Credentials credentials = passwordValidationResult.right;
            try {
                // Goes through the username overload, so the name is looked up again by name or
                // e-mail and full policy validation runs; module-specific data produced while
                // storing is merged into the module's reply.
                setPassword(credentials.getUsername(), credentials.getPassword()).ifPresent(data -> {
                    data.forEach((k, v) -> rslt.addAuthenticationData(k, v));
                });
            } catch (PasswordValidationException e) {
                // On validation failure the reply carries the whole policy plus only the first
                // error, e.g. errors [password_too_short, password_requires_numeric] report
                // password_too_short.
                Authenticate password_complexity_exception = new Authenticate();
                Map<String, Object> tempPassPolicy = getPasswordComplexityRequirements(selected.getCurrentPrincipal());
                // Module-specific rules are added to the same map so the client receives them
                // alongside the policy values.
                selected.addModuleSpecificPasswordRules(tempPassPolicy);
                tempPassPolicy.forEach((k, v) -> password_complexity_exception.addAuthenticationData(k, String.valueOf(v)));
                password_complexity_exception.addAuthenticationData("password_reset_error", e.getErrors().get(0));
                password_complexity_exception.setVersion(authMsg.getVersion());
                return password_complexity_exception;
            } catch (RBACAmbiguousIdentifierException e) {
                // A name matching more than one principal gets the same policy reply with the
                // fixed error ambiguous_identifier.
                Authenticate password_complexity_exception = new Authenticate();
                Map<String, Object> tempPassPolicy = getPasswordComplexityRequirements(selected.getCurrentPrincipal());
                selected.addModuleSpecificPasswordRules(tempPassPolicy);
                tempPassPolicy.forEach((k, v) -> password_complexity_exception.addAuthenticationData(k, String.valueOf(v)));
                password_complexity_exception.addAuthenticationData("password_reset_error", "ambiguous_identifier");
                password_complexity_exception.setVersion(authMsg.getVersion());
                return password_complexity_exception;
            }

            rslt.setVersion(authMsg.getVersion());
            return rslt;
        }

        // Ordinary authentication is delegated entirely to the negotiated module.
        Authenticate rslt = selected.authenticate(controlType, controlID, authData);

        // When the module asks for a password reset, the policy requirements are added so the
        // client can build a conforming password; each value becomes a string, e.g. Long 8 becomes
        // "8".
        if (rslt.getAuthenticationData() != null && rslt.getAuthenticationData().containsKey("password_reset_reason")) {
            Map<String, Object> tempPassPolicy = getPasswordComplexityRequirements(selected.getCurrentPrincipal());
            selected.addModuleSpecificPasswordRules(tempPassPolicy);
            tempPassPolicy.forEach((k, v) -> {
                rslt.getAuthenticationData().put(k, String.valueOf(v));
            });
        }

        rslt.setVersion(authMsg.getVersion());
        return rslt;
    }

    /**
     * Only User principals go through the shared account-state check in AbstractLoginModule; every
     * other type gets FAILED from this method.
     */
    @Override
    public LoginResult login(RBACPrincipal principal) {
        switch (principal.getType()) {
        case User:
            return AbstractLoginModule.doLogin(principal, policyManager);
        case ExternalApplication:
        default:
            return LoginResult.FAILED;
        }
    }

    @Override
    public LoginResult login(RBACPrincipal principal, String password) {
        return login(principal, null, password, null, null);
    }

    @Override
    public LoginResult loginApp(RBACPrincipal principal, AppSpecificAccount account, String password) {
        return login(principal, account, password, null, null);
    }

    @Override
    public LoginResult login(RBACPrincipal principal, String password, Integer totpCode) {
        return login(principal, null, password, totpCode, null);
    }

    @Override
    public LoginResult login(RBACPrincipal principal, String password, String emergencyCode) {
        return login(principal, null, password, null, emergencyCode);
    }

    /**
     * Combines the account-state result with password and second-factor checks. When the password
     * matches, a state other than OK, such as CHANGE_PASSWORD, is returned unchanged without any
     * TOTP check.
     */
    private LoginResult login(RBACPrincipal principal, AppSpecificAccount account, String password, Integer totpCode, String emergencyCode) {
        LoginResult result = login(principal);

        // A locked account returns before the password is looked at, so a locked user gets the
        // same answer whatever password is sent.
        if (result.getCode() == LoginResult.Code.ACCOUNT_LOCKED) {
            return result;
        }

        // App-specific account passwords replace the main password check and skip the TOTP step
        // entirely.
        if (account != null) {
            if (!checkAppPassword(principal, account, password)) {
                result = LoginResult.FAILED;

            }
        } else {
            if (!checkPassword(principal, password)) {
                result = LoginResult.FAILED;
            } else if (result.getCode() == LoginResult.Code.OK) {
                try {
                    // Enrolment takes priority over checking: a user who must enrol gets
                    // TOTP_ENROLEMENT_REQUIRED even if a code was sent.
                    if (tfaService.requiresTotpEnrolment(principal)) {
                        result = new LoginResult(LoginResult.Code.TOTP_ENROLEMENT_REQUIRED);
                    } else if (tfaService.requiresTotpCheck(principal)) {
                        // With no code at all the caller is told to ask for one; this is a
                        // distinct result, not FAILED.
                        if (totpCode == null && emergencyCode == null) {
                            result = new LoginResult(LoginResult.Code.TOTP_REQUIRED);
                        } else if (totpCode != null) {
                            // A TOTP code wins when both kinds of code are supplied; the emergency
                            // code is then ignored.
                            TfaService.TotpCodeCheckResult totpResult = tfaService.checkTotpPassword(totpCode, principal.getUuid());

                            if (totpResult != TfaService.TotpCodeCheckResult.SUCCESS) {
                                AuditLog.log(AuditLog.AuditLogType.TFA_EVENT, new TfaMetaData(principal, TfaMetaData.Event.CODE_REJECTED, totpResult));
                                // The rejection reason goes back as the lower-cased enum name
                                // under totpError.
                                result = new LoginResult(LoginResult.Code.FAILED, Collections.singletonMap("totpError", totpResult.name().toLowerCase()));
                            }
                        } else if (totpCode == null && emergencyCode != null) {
                            TfaService.TotpEmergencyCodeResult ecResult = tfaService.checkTotpEmergencyCode(emergencyCode, principal.getUuid());

                            if (ecResult.result == TfaService.TotpEmergencyCodeCheckResult.SUCCESS) {
                                AuditLog.log(AuditLog.AuditLogType.TFA_EVENT, new TfaMetaData(principal, TfaMetaData.Event.EMERGENCY_CODE_USED));
                                // An accepted emergency code succeeds and reports how many codes
                                // are left under remainingCodes.
                                result = new LoginResult(LoginResult.Code.OK, Collections.singletonMap("remainingCodes", ecResult.remainingCodes));
                            } else {
                                AuditLog.log(AuditLog.AuditLogType.TFA_EVENT, new TfaMetaData(principal, TfaMetaData.Event.EMERGENCY_CODE_REJECTED, ecResult.result));
                                result = new LoginResult(LoginResult.Code.FAILED, Collections.singletonMap("totpError", ecResult.result.name().toLowerCase()));
                            }
                        }
                    }
                } catch (TfaServiceException e) {
                    // A TFA service error fails the login rather than letting the password alone
                    // pass.
                    result = LoginResult.FAILED;
                }
            }
        }

        return result;
    }

    @Override
    public RBACPrincipal getPrincipal() {
        if (selected != null) {
            return selected.getLoggedInPrincipal();
        }
        return null;
    }

    @Override
    public int getFailureCount() {
        if (selected != null) {
            return selected.getFailureCount();
        }
        return 0;
    }

    @Override
    public void reset() {
    }

    @Override
    public LoginResult changePassword(RBACPrincipal user, String oldPassword,
            String newPassword) {
        // A change is allowed for accounts that are OK, must change their password or have an
        // expired one; any other state, such as locked, is returned unchanged.
        LoginResult result = login(user);

        if (result.getCode() == LoginResult.Code.OK
                || result.getCode() == LoginResult.Code.CHANGE_PASSWORD
                || result.getCode() == LoginResult.Code.PASSWORD_EXPIRED) {
            // The old password must match before anything is written.
            if (!checkPassword(user, oldPassword)) {
                return LoginResult.FAILED;
            }

            try {
                // Looks the user up again by name and runs full policy and reuse validation;
                // module-specific data returned by the store is discarded here.
                setPassword(user.getName(), newPassword);
            } catch (PasswordValidationException e) {
                // Only the first error decides the code: password_reuse maps to PASSWORD_REUSED,
                // anything else to PASSWORD_COMPLEXITY_FAILED carrying the full error list.
                switch (e.getErrors().get(0)) {
                case "password_reuse":
                    return new LoginResult(LoginResult.Code.PASSWORD_REUSED);
                default:
                    return new LoginResult(LoginResult.Code.PASSWORD_COMPLEXITY_FAILED, e.getErrors());
                }
            } catch (EVLoginException e) {
                return LoginResult.FAILED;
            } catch (RBACAmbiguousIdentifierException e) {
                return LoginResult.AMBIGUOUS_IDENTIFIER;
            }

            // After a successful change the caller learns whether a second factor is still needed;
            // no code is checked here, so TOTP_REQUIRED means the login is not yet complete.
            try {
                if (tfaService.requiresTotpEnrolment(user)) {
                    return new LoginResult(LoginResult.Code.TOTP_ENROLEMENT_REQUIRED);
                } else if (tfaService.requiresTotpCheck(user)) {
                    return new LoginResult(LoginResult.Code.TOTP_REQUIRED);
                }
            } catch (TfaServiceException e) {
                return LoginResult.FAILED;
            }

            return LoginResult.OK;
        }

        return result;
    }

    @Override
    public boolean isPasswordSet(RBACPrincipal user) throws EVLoginException, RBACAmbiguousIdentifierException {
        // Without a negotiated module, the first enabled scheme whose module has a login for the
        // user's name is asked; finding none means no password is set.
        Optional<LoginModule> module = Optional.ofNullable(selected);

        if (!module.isPresent()) {
            module = findModuleForUser(user);
            if (!module.isPresent()) {
                return false;
            }
        }

        return module.get().hasLogin(user);
    }

    @Override
    public List<String> validateUserPassword(RBACPrincipal principal, String newPassword) throws EVLoginException{
        // Checks against the client password policy whatever the principal's type, returning every
        // rule the password breaks.
        return validatePassword(principal, PolicyType.CLIENT_PASSWORD_POLICY, newPassword);
    }

    private List<String> validatePassword(RBACPrincipal principal, String newPassword) throws EVLoginException {
        // User principals use the client policy; every other type uses the encoder policy, which
        // skips the dictionary, repeat and username checks below.
        return validatePassword(principal, PrincipalType.User.matchesType(principal) ? PolicyType.CLIENT_PASSWORD_POLICY : PolicyType.ENCODER_PASSWORD_POLICY, newPassword);

    }

    @SneakyThrows
    private List<String> validatePassword(RBACPrincipal principal, PolicyType policyType, String newPassword) throws EVLoginException {
        List<String> errors = new ArrayList<>();

        try {
            if (policyManager.getEffectivePolicyElement(policyType, principal, "password_requires_uppercase", Boolean.class) && !PasswordUtils.containsUppercaseCharacters(newPassword)) {
                errors.add("password_requires_upper_case");
            }

            if (policyManager.getEffectivePolicyElement(policyType, principal, "password_requires_number", Boolean.class) && !PasswordUtils.containsNumericCharacters(newPassword)) {
                errors.add("password_requires_numeric");
            }

            if (policyManager.getEffectivePolicyElement(policyType, principal, "password_requires_nonalpha", Boolean.class) && !PasswordUtils.containsNonAlphanumericCharacters(newPassword)) {
                errors.add("password_requires_non_alpha");
            }

            if (!PasswordUtils.isAtLeastOfLength(newPassword, policyManager.getEffectivePolicyElement(policyType, principal, "password_min_length", Long.class))) {
                errors.add("password_too_short");
            }

            // The upper length limit is a server-wide setting rather than a policy element, so it
            // applies to every principal and policy type alike.
            if (!PasswordUtils.isAtMostLength(newPassword, AppDataManager.getInstance().getServerSettingsDB().getPasswordMaximumLength())) {
                errors.add("password_too_long");
            }

            if (policyType == PolicyType.CLIENT_PASSWORD_POLICY && !validatePasswordByDictionaries(principal, newPassword)) {
                errors.add("password_dictionary_match");
            }

            if (policyType == PolicyType.CLIENT_PASSWORD_POLICY && !validateConsecutiveCharacters(principal, newPassword)) {
                errors.add("password_consecutive_characters");
            }

            // Compared ignoring case, so the user name Alice rejects the password ALICE.
            if (policyType == PolicyType.CLIENT_PASSWORD_POLICY && StringUtils.equalsIgnoreCase(principal.getName(), newPassword)) {
                errors.add("password_cannot_equal_username");
            }

            return errors;
        } catch (PolicyManagerException e) {
            throw new EVLoginException("Failed to load password rules while setting password.", e);
        }
    }

    /**
     * Returns false when a run of identical characters is longer than the policy limit; a limit
     * below 1 turns the rule off.
     */
    private boolean validateConsecutiveCharacters(RBACPrincipal principal, String newPassword) throws PolicyManagerException {
        Long maxConsecutiveNumberValue = policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_number_consecutive_characters", Long.class);

        if (maxConsecutiveNumberValue < 1) {
            return true;
        }

        int max = 0;
        int cur = 0;
        // cur counts repeats after the first character of a run, so a run of n equal characters
        // reaches n-1; max keeps the largest value seen.
        for (int i = 0; i < newPassword.length(); i++) {
            if (i > 0 && newPassword.charAt(i) == newPassword.charAt(i - 1)) {
                cur++;
                if(cur > max) {
                    max = cur;
                }
            } else {
                cur = 0;
            }
        }

        // Fails when max reaches the limit. With limit 3, aaab (max 2) passes and aaaab (max 3)
        // fails, so the longest allowed run equals the limit.
        return !(max >= maxConsecutiveNumberValue);
    }

    /**
     * Estimates the password with nbvcxz using the built-in dictionaries when policy enables them
     * plus the custom word list from policy, and passes if no dictionary match is found or the
     * basic score is at least 3.
     */
    private boolean validatePasswordByDictionaries(RBACPrincipal principal, String newPassword) throws PolicyManagerException {
        List<String> customDictionary = policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_custom_detection", List.class);
        boolean standardEnabled = policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_inbuilt_detection", Boolean.class);

        List<Dictionary> dictionaries = new ArrayList<>();

        if (standardEnabled) {
            dictionaries.addAll(ConfigurationBuilder.getDefaultDictionaries());
        }

        /*
         * Set all to exclusion so they are blacklist words.
         */
        DictionaryBuilder passwordDict = new DictionaryBuilder()
                .setDictionaryName("exclude")
                .setExclusion(true);

        // The custom dictionary is added even when the policy list is empty.
        customDictionary.forEach(term -> passwordDict.addWord(term, 0));

        dictionaries.add(passwordDict.createDictionary());

        // Minimum entropy is set to 0; acceptance is decided from the matches and basic score
        // below.
        Configuration config = new ConfigurationBuilder()
                .setDictionaries(dictionaries)
                .setMinimumEntropy(0d)
                .createConfiguration();

        Nbvcxz nbvcxz = new Nbvcxz(config);


        Result result = nbvcxz.estimate(newPassword);

        // A dictionary hit alone does not reject: an overall basic score of 3 or 4 still passes.
        return result.getMatches().stream().noneMatch(e -> e instanceof DictionaryMatch) || result.getBasicScore() >= 3;
    }

    /**
     * Only User principals keep a last-set time and history; the same timestamp is used for both,
     * the reset-required flag is stored alongside, and the history entry is written in the
     * caller's transaction.
     */
    private void updatePasswordLastSetTime(RBACPrincipal principal, String newPassword, boolean passwordResetRequired, long reusePeriod, TransactionDAO transaction) {
        if (principal.getType() == PrincipalType.User) {
            UserSettingsDAO principalSettings = AppDataManager.getInstance().getUserSettingsDB();
            PasswordHistoryDAO history = AppDataManager.getInstance().getPasswordHistoryDB();
            long time = System.currentTimeMillis();
            principalSettings.setPasswordLastSet(principal.getUuid(), time);
            history.addPasswordToHistory(principal.getUuid(), time, newPassword, transaction, reusePeriod);
            principalSettings.setPasswordResetRequired(principal.getUuid(), passwordResetRequired);
        }
    }

    /**
     * Stores the password in its own transaction and reports failure by appending
     * set_password_failed to errors and returning an empty Optional instead of throwing; the
     * reset-required flag is stored as false on this path.
     */
    private Optional<Map<String, String>> updatePassword(RBACPrincipal principal, String newPassword, long reusePeriod, List<String> errors) {
        Map<String, String> results = null;

        try {
            boolean fips = serverSettingDAO.getFipsEnforce();
            TransactionDAO transaction = appDataManager.getTransactionDAO(1);
            results = updatePassword(principal, newPassword, reusePeriod, false, fips, transaction);
            // Commit happens only after every module and the history have been written.
            transaction.commit();
        } catch (SQLException | EVLoginException e) {
            errors.add("set_password_failed");
        }

        return Optional.ofNullable(results);
    }

    /**
     * Writes the password to one module per auth module type, merges any data the modules return,
     * then updates history and drops device passwords for users. Database or module errors are
     * thrown and committing is left to the caller.
     */
    private Map<String, String> updatePassword(RBACPrincipal principal, String newPassword, long reusePeriod, boolean passwordResetRequired, boolean fipsEnforce, TransactionDAO transaction) throws EVLoginException, SQLException {
        Map<String, String> results = new HashMap<>();

        // Schemes sharing a module type are reduced to the first of each, so a module backing
        // several schemes stores the password once.
        List<AuthScheme> enabledModules = serverSettingDAO.getSupportedAuthSchemes().stream()
                                                          .filter(StreamHelper.distinctBy(AuthScheme::getAuthModuleType))
                                                          .collect(Collectors.toList());

        for (AuthScheme authScheme : enabledModules) {
            // With FIPS enforced, non-FIPS modules are not updated.
            if (!authScheme.isFips() && fipsEnforce) {
                continue;
            }

            Map<String, String> extraData = authScheme.loginModule(appDataManager, policyManager, appSpecificPasswordService, devicePasswordService, tfaService, fipsEnforce)
                                                      .setPassword(principal, newPassword, transaction);

            if (extraData != null) {
                // A later module overwrites an earlier one's value for the same key.
                extraData.forEach((k, v) -> results.put(k, v));
            }
        }

        updatePasswordLastSetTime(principal, newPassword, passwordResetRequired, reusePeriod, transaction);

        if (principal.getType() == PrincipalType.User) {
            // Changing a user's password removes that user's device passwords in the same
            // transaction.
            devicePasswordService.deletePasswords(principal, transaction);
        }

        return results;
    }


    /**
     * Stores passwords for several principals in one transaction, each with its own reuse period
     * from policy; any database, module or policy failure becomes a PasswordValidationException
     * with set_password_failed and skips the commit.
     */
    private void updatePasswords(Map<RBACPrincipal, String> principalsAndPasswords, boolean passwordResetRequired) throws PasswordValidationException {

        try {
            TransactionDAO transaction = appDataManager.getTransactionDAO(1);
            boolean fips = serverSettingDAO.getFipsEnforce();

            for (RBACPrincipal principal : principalsAndPasswords.keySet()) {
                updatePassword(principal, principalsAndPasswords.get(principal), policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_reuse_period", Long.class), passwordResetRequired, fips, transaction);
            }

            transaction.commit();

        } catch (SQLException | EVLoginException | PolicyManagerException e) {
            throw new PasswordValidationException(Collections.singletonList("set_password_failed"));
        }

    }

    /**
     * Validates the new password when requested and stores it for the principal.
     *
     * @param user the RBACPrincipal to which the new password belongs.
     * @param newPassword the new password
     * @return an Optional containing a map containing any module-specific data generated
     */
    @Override
    @SneakyThrows
    public Optional<Map<String, String>> setPassword(RBACPrincipal user, String newPassword, boolean passwordResetRequired) throws PasswordValidationException, EVLoginException {

        try {
            List<String> errors = new ArrayList<>();
            // The flag only decides whether complexity rules run; when false the password is
            // stored without them, though the reuse check below still applies to users.
            if (passwordResetRequired) {
                errors = validatePassword(user, newPassword);
            }
            if (!errors.isEmpty()) {
                throw new PasswordValidationException(errors);
            } else {
                long reusePeriod = 0;
                if (user.getType() == PrincipalType.User) {
                    // The reuse period is read from policy only for User principals; other types
                    // keep 0, which also skips the history check.
                    reusePeriod = policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, user, "password_reuse_period", Long.class);
                    PasswordHistoryDAO history = AppDataManager.getInstance().getPasswordHistoryDB();
                    // A period of 0 or less skips the history lookup, so any earlier password may
                    // be reused.
                    if (reusePeriod > 0 && history.isPasswordInHistory(user.getUuid(), newPassword, reusePeriod)) {
                        errors.add("password_reuse");
                        throw new PasswordValidationException(errors);
                    }

                }
                // Storage failures come back through errors rather than as an exception, so the
                // list is checked again afterwards.
                Optional<Map<String, String>> stored = updatePassword(user, newPassword, reusePeriod, errors);
                if (!errors.isEmpty()) {
                    throw new PasswordValidationException(errors);
                }
                return stored;
            }
        } catch (PolicyManagerException e) {
            throw new EVLoginException("Failed to load password rules while setting password.", e);
        }

    }

    @Override
    public Optional<Map<String, String>> setPassword(RBACPrincipal user, String newPassword) throws PasswordValidationException, EVLoginException {
        // Defaults to full complexity validation.
        return setPassword(user, newPassword, true);
    }

    /**
     * Looks up the principal by name or e-mail and sets its new password.
     *
     * @param username the username of the user
     * @param newPassword the new password
     * @return an Optional containing a map containing any module-specific data generated
     */
    @Override
    public Optional<Map<String, String>> setPassword(String username, String newPassword) throws EVLoginException, PasswordValidationException, RBACAmbiguousIdentifierException {
        // Lookup accepts a name or an e-mail; an unknown one becomes an EVLoginException, and an
        // RBACAmbiguousIdentifierException from the lookup propagates to the caller.
        RBACPrincipal principal = m_pmp.getPrincipalByNameOrEmail(username)
                                       .orElseThrow(() -> new EVLoginException("Unknown username: " + username));

        return setPassword(principal, newPassword);
    }

    @Override
    public Optional<Map<String, String>> setPassword(String username, String newPassword, boolean passwordResetRequired) throws EVLoginException, PasswordValidationException, RBACAmbiguousIdentifierException {
        RBACPrincipal principal = m_pmp.getPrincipalByNameOrEmail(username)
                                       .orElseThrow(() -> new EVLoginException("Unknown username: " + username));

        return setPassword(principal, newPassword, passwordResetRequired);
    }


    @Override
    public void setPasswords(Map<RBACPrincipal, String> mappings, boolean passwordResetRequired) throws PasswordValidationException, EVLoginException {
        // Every password is validated before any is stored, so one failing principal stops the
        // whole batch with the errors of the first failure met in the map's iteration order.
        // Unlike the single setPassword path, the reset-required flag is passed on to storage.
        for (RBACPrincipal principal : mappings.keySet()) {
            List<String> errors = validatePassword(principal, mappings.get(principal));
            if (!errors.isEmpty()) {
                throw new PasswordValidationException(errors);
            }
        }
        updatePasswords(mappings, passwordResetRequired);
    }

    @Override
    public void removeLogin(RBACPrincipal user) {
        // A null principal is ignored.
        if (user == null) {
            return;
        }

        try {
            for (AuthScheme authScheme : serverSettingDAO.getSupportedAuthSchemes()) {
                try {
                    // Modules are built with FIPS off, so logins are removed from every supported
                    // scheme's module; a module error is logged and the remaining schemes still
                    // run.
                    LoginModule module = authScheme.loginModule(appDataManager, policyManager, appSpecificPasswordService, devicePasswordService, tfaService, false);
                    module.removeLogin(user);
                } catch (EVLoginException e) {
                    Slf4jLoggerManager.getSystemLogger().warn("Exception removing login.", e);
                }
            }

            // History is removed only after the scheme list was read; a database error reading it
            // skips this step and is only logged.
            AppDataManager.getInstance().getPasswordHistoryDB().removeHistory(user.getUuid());
        } catch (SQLException e) {
            Slf4jLoggerManager.getSystemLogger().warn("SQLException removing login.", e);

        }

    }

    @Override
    public boolean checkPassword(RBACPrincipal user, String password) {
        // Uses the negotiated module when there is one; otherwise the first enabled module holding
        // a login for the user's name decides, and no such module or a lookup error yields false.
        if (selected != null) {
            return selected.checkPassword(user, password);
        } else {
            try {
                return findModuleForUser(user).map(m -> m.checkPassword(user, password)).orElse(Boolean.FALSE);
            } catch (EVLoginException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception thrown during password check.", e);
                return false;
            }
        }
    }

    @Override
    public boolean checkAppPassword(RBACPrincipal user, AppSpecificAccount account, String password) {
        // Same module choice as checkPassword, applied to app-specific account passwords.
        if (selected != null) {
            return selected.checkAppPassword(user, account, password);
        } else {
            try {
                return findModuleForUser(user).map(m -> m.checkAppPassword(user, account, password)).orElse(Boolean.FALSE);
            } catch (EVLoginException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception thrown during password check.", e);
                return false;
            }
        }
    }

    @SneakyThrows
    private Optional<LoginModule> findModuleForUser(RBACPrincipal user) throws EVLoginException {
        try {
            List<AuthScheme> enabledModules = serverSettingDAO.getSupportedAuthSchemes();
            boolean fips = serverSettingDAO.getFipsEnforce();

            for (AuthScheme authScheme : enabledModules) {
                try {
                    LoginModule m = authScheme.loginModule(appDataManager, policyManager, appSpecificPasswordService, devicePasswordService, tfaService, fips);

                    if (m.hasLogin(user.getName())) {
                        return Optional.of(m);
                    }
                } catch (EVLoginException | RBACAmbiguousIdentifierException e) {
                    Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while checking password with module, skipping: " + authScheme.toString(), e);
                }
            }

            return Optional.empty();
        } catch (SQLException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while finding login module.", e);
            throw new EVLoginException("Database failure.", e);
        }
    }

    @Override
    public String generateRandomPassword(RBACPrincipal principal) throws PolicyManagerException {
        // A random UUID has 32 hex digits once hyphens are removed; the first 30 are kept and then
        // adjusted to the encoder policy, whatever the principal's type.
        String p = UUID.randomUUID().toString().replace("-", "").substring(0, 30);

        return applyPasswordComplexityRules(p, principal);
    }

    /**
     * Overwrites at most three distinct positions, one per required character class that is
     * missing; indexes records used positions so a later replacement does not undo an earlier one.
     */
    private String applyPasswordComplexityRules(String password, RBACPrincipal principal) throws PolicyManagerException {
        List<Integer> indexes = new ArrayList<>();

        Random r = new SecureRandom();

        int index;
        int temp;

        if (policyManager.getEffectivePolicyElement(PolicyType.ENCODER_PASSWORD_POLICY, principal, "password_requires_uppercase", Boolean.class) && !PasswordUtils.containsUppercaseCharacters(password)) {
            // Positions come from 0 to length-2; for a 30-character password that is 0 to 28, so
            // the last character is never replaced.
            index = r.nextInt(password.length() - 1);
            indexes.add(index);

            // 65 plus 0 to 25 gives an ASCII letter from A to Z.
            temp = r.nextInt(26) + 65;
            password = password.substring(0, index) + ((char) temp) + password.substring(index + 1, password.length());
        }

        // A 30-character hex string has no digit only if every character is a to f, so this step
        // rarely changes anything.
        if (policyManager.getEffectivePolicyElement(PolicyType.ENCODER_PASSWORD_POLICY, principal, "password_requires_number", Boolean.class) && !PasswordUtils.containsNumericCharacters(password)) {
            index = nextRandomInt(indexes, password.length() - 1);
            indexes.add(index);

            // 48 plus 0 to 9 gives an ASCII digit from 0 to 9.
            temp = r.nextInt(10) + 48;

            password = password.substring(0, index) + ((char) temp) + password.substring(index + 1, password.length());
        }

        if (policyManager.getEffectivePolicyElement(PolicyType.ENCODER_PASSWORD_POLICY, principal, "password_requires_nonalpha", Boolean.class) && !PasswordUtils.containsNonAlphanumericCharacters(password)) {
            index = nextRandomInt(indexes, password.length() - 1);
            indexes.add(index);

            // 0 to 32 indexes the 33-character symbol string below, which starts with a space.
            temp = r.nextInt(33);
            password = password.substring(0, index) + (" \\!\"#$%&'()*+,-./:;<=>?@[]^_`{|}~".charAt(temp)) + password.substring(index + 1, password.length());
        }

        return password;
    }

    /**
     * Draws from 0 to max-1 until it gets a value not already used; with at most two used
     * positions and max 29 it ends after few draws.
     */
    private int nextRandomInt(List<Integer> existingResults, int max) {
        int result;
        do {
            result = random.nextInt(max);
        } while (existingResults.contains(result));

        return result;
    }

    @Override
    public Optional<String> getUsername()
    {
        // This getter and the two below answer empty until a module is negotiated.
        return selected == null ? Optional.empty() : selected.getUsername();
    }

    @Override
    public Optional<PrincipalType> getPrincipalType()
    {
        return selected == null ? Optional.empty() : selected.getPrincipalType();
    }

    @Override
    public Optional<String> getAppId()
    {
        return selected == null ? Optional.empty() : selected.getAppId();
    }

    @Override
    public void recordLogin(AuditLog.AuditLogType type, LoginMetaData data)
    {
        // Every event is audited; only successful logins also update last-login records.
        AuditLog.log(type, data);

        if (type == AuditLog.AuditLogType.SUCCESSFUL_LOGIN)
        {
            // getPrincipal is non-null only when a module is selected, so selected is set inside.
            // An app id updates the app-specific account, and a device login needs both a host id
            // and a device password id.
            Optional.ofNullable(getPrincipal()).ifPresent(principal -> {
                selected.getAppId().ifPresent(id -> appSpecificPasswordService.setLastLogin(principal.getUuid(), id, data));

                selected.getHostId().ifPresent(hostId -> selected.getDevicePasswordId().ifPresent(id -> devicePasswordService.setLastLogin(principal.getUuid(), id, hostId, data)));
            });
        }
    }

    /**
     * Method provides caller with a complete list of password complexity requirements.
     *
     * @param principal the RBACPrincipal to which the password belongs.
     */
    @Override
    public Map<String, Object> getPasswordComplexityRequirements(RBACPrincipal principal) throws EVLoginException {

        // Values keep their policy types, Long or Boolean, except the custom dictionary entry,
        // which becomes the string true or false telling whether any custom words exist; the words
        // themselves are not included. The callers in processMessage turn every value into a
        // string before sending.
        Map<String, Object> passwordPolicy = new HashMap<>();
        try {

            passwordPolicy.put("password_min_length", policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_min_length", Long.class));
            passwordPolicy.put("password_requires_nonalpha", policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_requires_nonalpha", Boolean.class));
            passwordPolicy.put("password_requires_number", policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_requires_number", Boolean.class));
            passwordPolicy.put("password_requries_uppercase", policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_requires_uppercase", Boolean.class));
            passwordPolicy.put("password_reuse_period", policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_reuse_period", Long.class));
            passwordPolicy.put("password_custom_dictionary_entry", Boolean.toString(!policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_custom_detection", List.class).isEmpty()));
            passwordPolicy.put("password_inbuilt_dictionary_entry", policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_inbuilt_detection", Boolean.class));
            passwordPolicy.put("password_number_consecutive_characters", policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_number_consecutive_characters", Long.class));
            passwordPolicy.put("password_expiry_period", policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_expiry_period", Long.class));


        } catch (PolicyManagerException e) {
            throw new EVLoginException("Failed to load password rules.", e);
        }

        return passwordPolicy;

    }

}
