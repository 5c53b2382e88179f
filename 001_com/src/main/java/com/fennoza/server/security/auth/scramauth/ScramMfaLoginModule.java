/*
 * Drives a multi-message SCRAM-SHA256 login on one stateful module instance. It extends the base
 * SCRAM module with a device-password variant and a TOTP second factor. authenticate inspects the
 * keys of each incoming command map and routes it to module negotiation, the first or second SCRAM
 * message, or the additional-factor check. Later steps rely on state that earlier ones leave
 * behind. Negotiation fixes isDeviceLogin, cacheUserName captures the host and device password
 * ids, and getScramPassword uses them to pick the stored verifier. Once the proof is accepted,
 * addTotpRequirements may set awaitingTotp, which holds completion back until totpCheck accepts a
 * factor.
 */
package com.fennoza.server.security.auth.scramauth;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.bean.ScramPassword;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.AdditionalFactor;
import com.fennoza.server.security.auth.AppSpecificPasswordService;
import com.fennoza.server.security.auth.AuthScheme;
import com.fennoza.server.security.auth.Credentials;
import com.fennoza.server.security.auth.DevicePasswordService;
import com.fennoza.server.security.auth.DevicePasswordServiceException;
import com.fennoza.server.security.auth.TfaService;
import com.fennoza.server.security.auth.TfaServiceException;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;
import com.fennoza.utils.tuple.Tuple2;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;

/**
 * SCRAM login module with TOTP two factor authentication.
 *
 * This module implements two slightly different methods of login.
 * The default is to expect a user to be using their login password.
 * The second option is to use a device specific password.
 */
public class ScramMfaLoginModule extends ScramLoginModule {
    /**
     * Identifier for the only factor type offered: it is the single entry in the supported list
     * sent to clients, and totpCheck requires a submitted factor to carry this type.
     */
    public final static String TOTP_V_1 = "TOTP_V1";
    /**
     * Filled only for device logins, from the connection's custom host id in cacheUserName;
     * otherwise it stays null, which getHostId reports as an empty Optional.
     */
    protected String hostId;
    /**
     * Taken from the device_password_id entry of the first SCRAM message for device logins;
     * together with hostId it selects the device-specific verifier.
     */
    protected String devicePasswordId;
    /**
     * Set true during negotiation when the client lists the device scheme, and nothing here sets
     * it back to false; while true it switches the password lookup and skips the TOTP step.
     */
    protected boolean isDeviceLogin;

    /**
     * True once addTotpRequirements has asked the client for a second factor; while set,
     * completion is withheld and any unrecognised message is rejected with
     * additional_factor_required.
     */
    private boolean awaitingTotp;

    public ScramMfaLoginModule(AppDataManager appDataManager, PolicyManager policyManager,
                                   AppSpecificPasswordService appSpecificPasswordService,
                                   DevicePasswordService devicePasswordService,
                                   TfaService tfaService,
                                   boolean allow2Fa) {
        super(appDataManager,
            policyManager,
            appSpecificPasswordService,
            devicePasswordService,
            tfaService,
            allow2Fa);
    }

    @Override
    protected Authenticate completeModuleNegotiation(Map<String,String> modules) {
        // A missing key becomes an empty string, so the split yields one empty entry and the MFA
        // scheme is chosen. Entries are compared exactly, without trimming: for a value of the
        // form "A, B" the second entry is " B", with a leading space, and would not match a scheme
        // name.
        List<String> supportedModules = Arrays.asList(modules.getOrDefault("supported_auth_modules","").split(","));
        Authenticate res = new Authenticate();
        // Email login is offered in every negotiation reply, whichever scheme is picked.
        res.addAuthenticationData("options", "ALLOW_EMAIL_LOGIN");
        // The device scheme wins whenever the client lists it, even if the MFA scheme is listed
        // too.
        if (supportedModules.contains(AuthScheme.SCRAM_SHA256_DEVICE.toString())) {
            res.addAuthenticationData("auth_module", AuthScheme.SCRAM_SHA256_DEVICE.toString());
            isDeviceLogin = true;
        } else {
            res.addAuthenticationData("auth_module", AuthScheme.SCRAM_SHA256_MFA.toString());
        }
        return res;
    }

    @Override
    @SneakyThrows
    protected ScramPassword getScramPassword() throws EVLoginException {
        try {
            if (isDeviceLogin) {
                // Uses scramUser, devicePasswordId and hostId, which authenticate and
                // cacheUserName set before processFirstScramMessage runs; without them the lookup
                // has no key to select a verifier.
                ScramPassword password = devicePasswordService.getScramPassword(scramUser, devicePasswordId, hostId);
                if (password == null) {
                    throw new EVLoginException("No ScramPassword available for given hostid and device password id.");
                }
                return password;
            } else {
                return super.getScramPassword();
            }
        } catch (DevicePasswordServiceException e) {
            throw new EVLoginException("Failed to retrieve device specific password for scram validation.");
        }
    }

    @Override
    protected void cacheUserName(ControlID connId, Map<String, String> scramMessage) throws EVLoginException {
        // The base class handles the username first, so the device-specific checks below only run
        // once that step has succeeded.
        super.cacheUserName(connId, scramMessage);
        if (isDeviceLogin) {
            hostId = connId.getCustomHostID();
            devicePasswordId = scramMessage.get("device_password_id");

            // A connection without a custom host id, or a first message without
            // device_password_id, ends the login here before any principal lookup.
            if (hostId == null || devicePasswordId == null) {
                throw new EVLoginException("Custom host id  and device password id is required for login but not available");
            }
        }
    }

    @Override
    @SneakyThrows
    public Authenticate authenticate(int controlType, ControlID connId, Map<String, String> loginCommand) throws EVLoginException {
        // The checks run in this order and the first match wins: a negotiation message is answered
        // even mid-login, and a message carrying scram_username as well as scram_proof is handled
        // as a first message.
        if (loginCommand.containsKey("supported_auth_modules")) {
            return completeModuleNegotiation(loginCommand);
        }
        if (loginCommand.containsKey("scram_username") && loginCommand.containsKey("scram_nonce") && loginCommand.containsKey("scram_gs2-cbind-flag")) {
            cacheUserName(connId, loginCommand);
            // get the corresponding RBAC user
            try {
                // An empty lookup result ends the login with "User does not exist."; an identifier
                // that matches several principals raises RBACAmbiguousIdentifierException, which
                // is rethrown with its message.
                scramUser = getPrincipalByNameOrEmail(account.getUserName(), allowEmailLogin(loginCommand))
                        .orElseThrow(() -> new EVLoginException("User does not exist."));
                // cache the principal info before the client nonce is processed
                cachePrincipalInfo(account.getUserName());
            } catch (RBACAmbiguousIdentifierException e) {
                throw new EVLoginException("Got exception while processing login " + e.getMessage());
            }
            // 登录流程第一步： 处理用户登录名称
            return processFirstScramMessage(controlType, connId, loginCommand);
        }
        if (loginCommand.containsKey("scram_nonce") && loginCommand.containsKey("scram_proof")) {
            // 登录流程第二步： 校验客户输入的密码
            Authenticate res = processSecondScramMessage(controlType, connId, loginCommand);
            // 应用专用密码或设备登录不需要进行双因素认证
            if (account.getAppId().isPresent() || isDeviceLogin) {
                // For these logins completion is final here, because addTotpRequirements is
                // skipped and awaitingTotp is never set.
                complete = true;
            } else {
                addTotpRequirements(scramUser, res);
                // awaitingTotp：需要双因素认证时，要等TOTP校验之后才完成整个登录流程。
                complete = !awaitingTotp;
            }
            return res;
        }
        // Only reached while a factor is pending; an additional_factor key sent at any other time
        // falls through to the invalid-message error at the end.
        if (loginCommand.containsKey("additional_factor") && awaitingTotp) {
            // 这里需要注意，如果一个登录请求，到这一步就已经结束整个登录流程
            Authenticate res = new Authenticate();
            // 这是一个two-fac的检查，失败后往前端发一个['error']=失败信息
            AdditionalFactor mfaResult = totpCheck(scramUser, loginCommand);
            // totpCheck returns null for an accepted TOTP code or when no factor is needed any
            // more, and an AdditionalFactor with the remaining emergency-code count after an
            // emergency code. Only that result is echoed back and clears awaitingTotp. Failures
            // leave totpCheck by exception, so complete is set only when a factor was accepted.
            if (mfaResult != null) {
                try {
                    res.addCdataAuthenticationData("additional_factor", serialiseAdditionalFactor(mfaResult));
                } catch (JsonProcessingException e) {
                    throw new EVLoginException("Failed to set additional factor in response");
                }
                this.awaitingTotp = false;
            }
            complete = true;
            return res;
        }
        // A pending factor turns an unrecognised message into a structured
        // additional_factor_required error; the bare error is used only if serialisation fails.
        if (awaitingTotp) {
            try {
                throw new EVLoginException("additional_factor_failed", serialiseAdditionalFactor(new AdditionalFactor(null, null, null, "additional_factor_required")));
            } catch (JsonProcessingException e) {
                throw new EVLoginException("additional_factor_failed");
            }
        }
        throw new EVLoginException("Invalid SCRAM message.");
    }

    @SneakyThrows
    protected void addTotpRequirements(RBACPrincipal user, Authenticate msg) throws EVLoginException {
        try {
            AdditionalFactor mfa = new AdditionalFactor();
            mfa.setSupported(Collections.singletonList(TOTP_V_1));
            // Enrolment takes precedence over a plain check. If neither is needed, nothing is
            // added to the message and awaitingTotp keeps its previous value.
            if (tfaService.requiresTotpEnrolment(user)){
                Map<String, Object> mfaData = new HashMap<>();
                mfaData.put("enrol_required", true);
                mfaData.put("path", Configuration.getProperty("totp_registration_path"));
                mfa.setData(mfaData);
                msg.addCdataAuthenticationData("additional_factor", serialiseAdditionalFactor(mfa));
                awaitingTotp = true;
            } else if (tfaService.requiresTotpCheck(user)) {
                msg.addCdataAuthenticationData("additional_factor", serialiseAdditionalFactor(mfa));
                awaitingTotp = true;
            }
        } catch (TfaServiceException | JsonProcessingException e) {
            throw new EVLoginException("Failed to check two factor requirements.");
        }
    }

    @SneakyThrows
    protected AdditionalFactor totpCheck(RBACPrincipal user, Map<String, String> loginCommand) throws EVLoginException {
        AdditionalFactor mfa = new AdditionalFactor();
        mfa.setType(TOTP_V_1);
        try {
            // Enrolment is checked again at submission time: a user who still has to enrol is
            // refused with enrol_required and the registration path, whatever was submitted.
            if (tfaService.requiresTotpEnrolment(user)){
                mfa.setError("enrol_required");
                Map<String, Object> mfaData = new HashMap<>();
                mfaData.put("path", Configuration.getProperty("totp_registration_path"));
                mfa.setData(mfaData);
                throw new EVLoginException("additional_factor_failed", serialiseAdditionalFactor(mfa));
            } else if (tfaService.requiresTotpCheck(user)){
                AdditionalFactor authAdditionalFactor = deserialiseAdditionalFactor(loginCommand.get("additional_factor"));
                // A missing additional_factor value deserialises to null. That, absent data or a
                // type other than TOTP_V1 becomes an IOException, which the catch below reports as
                // bad_request.
                if (authAdditionalFactor == null || authAdditionalFactor.getData() == null ||
                        !StringUtils.equals(authAdditionalFactor.getType(), TOTP_V_1)) {
                    throw new IOException("bad request");
                }
                Map<String, Object> authMfa = authAdditionalFactor.getData();
                if (authMfa.containsKey("totp_code")){
                    // 校验TOTP验证码
                    String code = String.valueOf(authMfa.get("totp_code"));
                    // Spaces are stripped, so a code typed as "123 456" becomes "123456" and is
                    // parsed to 123456; any other non-digit makes parseInt throw
                    // NumberFormatException, which is reported as bad_request.
                    code = code.replace(" ", "");
                    TfaService.TotpCodeCheckResult result = tfaService.checkTotpPassword(Integer.parseInt(code), user.getUuid());
                    if (result == TfaService.TotpCodeCheckResult.SUCCESS) {
                        return null;
                    }
                    if (result == TfaService.TotpCodeCheckResult.FAIL) {
                        mfa.setError("invalid_code");
                    } else if (result == TfaService.TotpCodeCheckResult.FAIL_TOTP_CODE_REUSE){
                        mfa.setError("code_reuse");
                    } else {
                        // Any other outcome is reported by its enum constant name in lower case.
                        mfa.setError(result.name().toLowerCase());
                    }
                    throw new EVLoginException("additional_factor_failed", serialiseAdditionalFactor(mfa));
                } else if (authMfa.containsKey("emergency_code")){
                    // The emergency code is upper-cased before the check, so a code entered in
                    // lower case is compared in upper case.
                    String code = String.valueOf(authMfa.get("emergency_code")).toUpperCase();
                    TfaService.TotpEmergencyCodeResult result = tfaService.checkTotpEmergencyCode(code, user.getUuid());
                    if (result.result != TfaService.TotpEmergencyCodeCheckResult.SUCCESS) {
                        switch (result.result){
                            case FAIL_INVALID_BACKUP_CODE:
                                mfa.setError("emergency_code_invalid");
                                break;
                            case FAIL_NO_BACKUP_CODES:
                                mfa.setError("emergency_codes_exhausted");
                                break;
                            case FAIL_BACKUP_CODE_REUSE:
                                mfa.setError("emergency_code_reuse");
                                break;
                            default:
                                // A failure kind not mapped above is turned into an IOException
                                // and reported as bad_request.
                                throw new IOException("bad request");
                        }
                        throw new EVLoginException("additional_factor_failed", serialiseAdditionalFactor(mfa));
                    }
                    Map<String, Object> emergencyMfa = new HashMap<>();
                    emergencyMfa.put("emergency_codes_left", result.remainingCodes);
                    // The registration path is added only when no codes remain; for example,
                    // remainingCodes 3 yields just emergency_codes_left = 3.
                    if (result.remainingCodes == 0) {
                        emergencyMfa.put("path", Configuration.getProperty("totp_registration_path"));
                    }
                    mfa.setData(emergencyMfa);
                    return mfa;
                } else {
                    mfa.setError("bad_request");
                    throw new EVLoginException("additional_factor_failed", serialiseAdditionalFactor(mfa));
                }
            }
        } catch (JsonProcessingException | TfaServiceException e) {
            throw new EVLoginException("additional_factor_failed", "{\"error\":\"server_error\"}", e);
        } catch (IOException | NumberFormatException e) {
            throw new EVLoginException("additional_factor_failed", "{\"error\":\"bad_request\"}", e);
        }
        // Reached when the user needs neither enrolment nor a TOTP check, and authenticate then
        // completes the login as if a code had been accepted.
        return null;
    }

    protected String serialiseAdditionalFactor(AdditionalFactor mfa) throws JsonProcessingException {
        // Null passes through as null, so callers can hand the result of totpCheck straight in.
        if (mfa == null) {
            return null;
        }
        return this.mapper.writeValueAsString(mfa);
    }

    protected AdditionalFactor deserialiseAdditionalFactor(String mfaString) throws IOException {
        // A null input yields null, which totpCheck treats as a bad request.
        if (mfaString == null) {
            return null;
        }
        return this.mapper.readValue(mfaString, AdditionalFactor.class);
    }

    @Override
    public Tuple2<Authenticate, Credentials> validateNewPassword(int controlType, ControlID connId, Map<String, String> authenticationData) throws EVLoginException {
        // After a new password is accepted, the same TOTP requirements as in the second SCRAM
        // message are appended to the reply, and completion waits on awaitingTotp. Unlike that
        // path, app-specific and device logins are not exempted here.
        Tuple2<Authenticate, Credentials> result = doValidateNewPassword(authenticationData);
        addTotpRequirements(scramUser, result.left);
        complete = !awaitingTotp;
        return result;
    }

    @Override
    public Optional<String> getDevicePasswordId() {
        // Stays empty for non-device logins and until cacheUserName has run.
        return Optional.ofNullable(devicePasswordId);
    }

    @Override
    public Optional<String> getHostId() {
        return Optional.ofNullable(hostId);
    }
}
