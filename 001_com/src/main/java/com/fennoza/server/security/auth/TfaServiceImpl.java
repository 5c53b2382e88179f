/*
 * Enrols users in time-based one-time passwords and checks their codes, keeping all per-user state
 * as named user settings through the settings DAO. Enrolment takes two steps. First a random
 * base32 secret is stored as pending and returned inside an otpauth URL. Then totpEnrolVerify
 * checks a code against that pending secret, promotes it to the enrolled secret, sets the enrolled
 * flag, creates backup codes and clears the reset flag. Codes from the previous, current and next
 * 30-second step are accepted, and each accepted code is remembered for 90 seconds so it cannot be
 * replayed; backup codes are spent one by one, and spending the last one resets the enrolment. The
 * policy manager supplies totp_mode and the backup code count, which the requires* methods combine
 * with the stored flags.
 */
package com.fennoza.server.security.auth;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.webservices.rest.model.user.TotpEnrol;
import com.fennoza.server.webservices.rest.model.user.TotpStatus;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;
import org.apache.commons.codec.binary.Base32;
import org.slf4j.Logger;
import java.security.NoSuchAlgorithmException;

/**
 * The policy manager and DAO are held as suppliers and get() is called on each use, so every
 * operation resolves its own instance.
 */
public class TfaServiceImpl implements TfaService {

    Logger log = Slf4jLoggerManager.getSystemLogger();

    /**
     * Also written into the otpauth URL as the period, so authenticator apps step at the same rate
     * as the generator.
     */
    private static final int TOTP_TIMESTEP_SECS = 30;
    /**
     * 90000 ms spans the three 30-second steps a code can match in, so a code stays remembered for
     * as long as it could still be accepted.
     */
    private static final long OLD_PASSWORD_STORAGE_TIME = TimeUnit.SECONDS.toMillis(90);
    /**
     * Also written into the URL as digits; the generator produces values from 0 to 999999.
     */
    private static final int TOTP_PASSWORD_LENGTH = 6;

    /**
     * Ten bytes are 80 bits, which base32 encodes to exactly 16 characters with no padding; backup
     * codes are made the same way.
     */
    int TOTP_PRE_ENCODED_SECRET_LENGTH = 10;     // raw secret length in bytes, before base32 encoding

    private final Supplier<PolicyManager> policyManager;
    private final Supplier<UserSettingsDAO> userSettingsDAO;
    private final TimeBasedOneTimePasswordGenerator totp;
    /**
     * Supplies the instant at which codes are generated for comparison; used-password timestamps
     * and their ages come from System.currentTimeMillis instead.
     */
    private final Supplier<Instant> timeService;


    /**
     * Serialises the backup-code map and the used-password map to the JSON strings kept as
     * settings.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Encodes raw secret bytes to text and decodes stored secrets back to key bytes.
     */
    private final Base32 base32 = new Base32();

    public TfaServiceImpl(Supplier<PolicyManager> policyManager, Supplier<UserSettingsDAO> userSettingsDAO,
                          Supplier<Instant> timeService) throws NoSuchAlgorithmException {
        this.policyManager = policyManager;
        this.userSettingsDAO = userSettingsDAO;
        this.timeService = timeService;


        // HmacSHA1 matches algorithm=SHA1 in the enrolment URL.
        this.totp = new TimeBasedOneTimePasswordGenerator(Duration.ofSeconds(TOTP_TIMESTEP_SECS), TOTP_PASSWORD_LENGTH,
                "HmacSHA1");
    }

    @Override
    @SneakyThrows
    public TotpStatus getTotpStatus(RBACPrincipal principal) throws TfaServiceException {
        try {
            String mode = policyManager.get().getEffectivePolicyElement(PolicyType.CLIENT_TFA_POLICY, principal,
                    "totp_mode", String.class);

            TotpStatus status = new TotpStatus();

            // A missing flag defaults to "false"; parseBoolean yields true only for "true",
            // ignoring case.
            status.setEnrolled(Boolean.parseBoolean(userSettingsDAO.get().getSettingOpt(principal.getUuid(),
                    com.fennoza.server.security.auth.TotpSetting.TOTP_ENROLLED.name()).orElse("false")));
            status.setMode(mode);
            status.setReset(Boolean.parseBoolean(userSettingsDAO.get().getSettingOpt(principal.getUuid(),
                    com.fennoza.server.security.auth.TotpSetting.TOTP_RESET.name()).orElse("false")));

            return status;
        } catch (PolicyManagerException e) {
            log.warn("TfaServiceImpl: Failed to retrieve totp mode for {}", principal.getName());
            // Only policy lookup failures are wrapped here.
            throw new TfaServiceException(e);
        }
    }


    /**
     * An already enrolled user must prove possession before a new secret is issued; a TOTP code is
     * preferred, and the backup code is only tried when no code is given.
     */
    @Override
    @SneakyThrows
    public TotpEnrol totpEnrol(RBACPrincipal principal, TotpEnrol enrol) throws TfaServiceUnauthorisedException {

        // If already enrolled, we need a valid current password
        TotpStatus totpStatus = getTotpStatus(principal);
        if (totpStatus.isEnrolled()) {
            if (enrol.getCode() != null) {
                // A successful check records the code as used, and a successful backup check
                // spends that backup code.
                TotpCodeCheckResult checkResult = checkTotpPassword(enrol.getCode(), principal.getUuid());
                if (checkResult != TotpCodeCheckResult.SUCCESS) {
                    // The enum name lower-cased becomes the message, e.g. FAIL_TOTP_CODE_REUSE
                    // gives "fail_totp_code_reuse".
                    throw new TfaServiceUnauthorisedException(checkResult.name().toLowerCase());
                }
            } else if (enrol.getBackupCode() != null) {
                // Upper-cased because generated backup codes are base32 text, which uses
                // upper-case letters.
                TotpEmergencyCodeResult checkResult = checkTotpEmergencyCode(enrol.getBackupCode().toUpperCase(), principal.getUuid());
                if (checkResult.result != TotpEmergencyCodeCheckResult.SUCCESS) {
                    throw new TfaServiceUnauthorisedException(checkResult.result.name().toLowerCase());
                }
            } else {
                // no password or emergency code
                throw new TfaServiceUnauthorisedException("totp_v1_required");
            }
            // TODO possibly should clean up the given code for reuse check
        }

        // A user who is not enrolled reaches this call without any proof.
        return totpEnrolVerifiedUser(principal);
    }

    /**
     * Performs no proof check itself, so callers must have verified the user already; the enrolled
     * secret is left in place until totpEnrolVerify succeeds.
     */
    @Override
    @SneakyThrows
    public TotpEnrol totpEnrolVerifiedUser(RBACPrincipal principal) throws TfaServiceUnauthorisedException, TfaServiceException {

        checkPolicyAllows(principal);

        String secret = generateTotpSecret();
        storeTotpPendingSecret(principal.getUuid(), secret);

        TotpEnrol ret = new TotpEnrol();

        try {
            // The server_name property serves both as the label prefix and as the issuer.
            ret.setUrl(generateUrl(Configuration.getProperty("server_name"), principal.getName(), secret));
        } catch (UnsupportedEncodingException e) {
            throw new TfaServiceException(e);
        }

        return ret;
    }

    private String generateUrl(String serverName, String username, String secret) throws UnsupportedEncodingException {
        serverName = URLEncoder.encode(serverName, "UTF-8");

        return String.format("otpauth://totp/%s%s%s?secret=%s&issuer=%s&algorithm=SHA1&digits=%d&period=%d",
                serverName, URLEncoder.encode(":", "UTF-8"), URLEncoder.encode(username, "UTF-8"), secret, serverName,
                TOTP_PASSWORD_LENGTH, TOTP_TIMESTEP_SECS);
    }


    @Override
    @SneakyThrows
    public TotpEnrol totpEnrolVerify(RBACPrincipal principal, TotpEnrol enrol) throws TfaServiceUnauthorisedException, TfaServiceNotPendingException, TfaServiceException {

        checkPolicyAllows(principal);

        // check is pending
        String pendingSecret = userSettingsDAO.get().getSetting(principal.getUuid(), com.fennoza.server.security.auth.TotpSetting.TOTP_PENDING_SECRET.name());
        // Null when enrolment was never started or was already completed, because completion
        // deletes the pending secret.
        if (pendingSecret == null) {
            throw new TfaServiceNotPendingException();
        }

        // verify the TOTP code
        if (enrol.getCode() == null) {
            // no code in message
            throw new TfaServiceUnauthorisedException(TotpCodeCheckResult.FAIL_INVALID_TOTP_CODE.name().toLowerCase());
        }

        // Checked against the pending secret rather than the enrolled one; the code still goes
        // into the shared used-password list.
        TotpCodeCheckResult checkResult = checkTotpPassword(principal.getUuid(), enrol.getCode(), pendingSecret);
        if (checkResult != TotpCodeCheckResult.SUCCESS) {
            throw new TfaServiceUnauthorisedException(checkResult.name().toLowerCase());
        }

        // password ok, complete the enrolment
        deleteTotpPendingSecret(principal.getUuid());       // de pending
        storeTotpSecret(principal.getUuid(), pendingSecret);
        storeTotpEnrolled(principal.getUuid(), true);

        // generate one time codes (stored as plain text)
        Map<String, Boolean> totpCodes = generateOneTimeCodes(principal);

        // Stored as JSON mapping each code to its spent flag, all false at first.
        storeTotpOneTimeCodes(principal.getUuid(), totpCodes);

        // clear reset flag
        storeResetPending(principal.getUuid(), false);

        // Only the backup code set is filled in, and this response is the only place the shown
        // code returns them.
        return new TotpEnrol(null, null, null, totpCodes.keySet());
    }

    /**
     * Exactly one row must be deleted; zero or several rows are reported as a database failure.
     */
    private void deleteTotpPendingSecret(UUID uuid) throws TfaServiceException {
        long rows = userSettingsDAO.get().deleteSettings(uuid, com.fennoza.server.security.auth.TotpSetting.TOTP_PENDING_SECRET.name());

        if (rows != 1) {
            throw new TfaServiceException("database failure");
        }
    }

    /**
     * Same rule as the other store helpers: any row count other than one is a failure.
     */
    private void storeTotpPendingSecret(UUID uuid, String secret) throws TfaServiceException {
        long rows =
                userSettingsDAO.get().addSetting(uuid, com.fennoza.server.security.auth.TotpSetting.TOTP_PENDING_SECRET.name(), secret, true);

        if (rows != 1L) {
            throw new TfaServiceException("database failure");
        }
    }

    @SneakyThrows
    private void deleteTotpSecret(UUID uuid) throws TfaServiceException {

        long rows = userSettingsDAO.get().deleteSettings(uuid, com.fennoza.server.security.auth.TotpSetting.TOTP_SECRET.name());

        if (rows != 1) {
            throw new TfaServiceException("database failure");
        }
    }

    /**
     * Called only after the pending secret was verified.
     */
    private void storeTotpSecret(UUID uuid, String secret) throws TfaServiceException {
        long rows =
                userSettingsDAO.get().addSetting(uuid, TotpSetting.TOTP_SECRET.name(), secret, true);

        if (rows != 1L) {
            throw new TfaServiceException("database failure");
        }
    }

    /**
     * Stored as the text "true" or "false", which getTotpStatus parses back.
     */
    private void storeTotpEnrolled(UUID uuid, boolean enrolled) throws TfaServiceException {
        long rows =
                userSettingsDAO.get().addSetting(uuid, com.fennoza.server.security.auth.TotpSetting.TOTP_ENROLLED.name(), Boolean.toString(enrolled), true);

        if (rows != 1L) {
            throw new TfaServiceException("database failure");
        }
    }

    /**
     * Store the reset pending flag. This signifies that a previously used TOTP generator is no longer available.
     */
    @SneakyThrows
    private void storeResetPending(UUID uuid, boolean reset) throws TfaServiceException {

        long rows =
                userSettingsDAO.get().addSetting(uuid, TotpSetting.TOTP_RESET.name(), Boolean.toString(reset), true);

        if (rows != 1L) {
            throw new TfaServiceException("database failure");
        }
    }

    /**
     * The whole map is rewritten each time, so marking one code spent persists the full set.
     */
    @SneakyThrows
    private void storeTotpOneTimeCodes(UUID uuid, Map<String, Boolean> codes) throws TfaServiceException {

        try {
            long rows =
                    userSettingsDAO.get().addSetting(uuid, com.fennoza.server.security.auth.TotpSetting.TOTP_ONE_TIME_CODES.name(), mapper.writeValueAsString(codes), true);

            if (rows != 1L) {
                throw new TfaServiceException("database failure");
            }
        } catch (JsonProcessingException e) {
            throw new TfaServiceException("Failed to store the one time codes");
        }

    }

    /**
     * A missing setting yields an immutable empty map; checkTotpEmergencyCode then returns
     * FAIL_NO_BACKUP_CODES before it would write to it.
     */
    @SneakyThrows
    private Map<String, Boolean> retrieveTotpOneTimeCodes(UUID uuid) throws TfaServiceException {
        String json = userSettingsDAO.get().getSetting(uuid, TotpSetting.TOTP_ONE_TIME_CODES.name());
        if (json != null) {
            try {
                return mapper.readValue(json, new TypeReference<Map<String, Boolean>>() {
                });
            } catch (IOException e) {
                throw new TfaServiceException("Failed to read the codes");
            }
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Keys are the numeric codes and values are their acceptance times in milliseconds; a mutable
     * map is returned because the caller prunes it and adds to it.
     */
    @SneakyThrows
    private Map<Integer, Long> retrieveUsedTotpPasswords(UUID uuid) throws TfaServiceException {
        String s = userSettingsDAO.get().getSetting(uuid, TotpSetting.TOTP_USED_PASSWORDS.name());
        if (s == null) {
            return new HashMap<>();
        } else {
            try {
                return mapper.readValue(s, new TypeReference<Map<Integer, Long>>() {
                });
            } catch (IOException e) {
                throw new TfaServiceException("Failed to read the used codes");
            }
        }
    }

    @SneakyThrows
    private void storeUsedTotpPasswords(UUID uuid, Map<Integer, Long> usedPasswords) throws TfaServiceException {
        try {
            long rows =
                    userSettingsDAO.get().addSetting(uuid, com.fennoza.server.security.auth.TotpSetting.TOTP_USED_PASSWORDS.name(), mapper.writeValueAsString(usedPasswords), true);

            if (rows != 1L) {
                throw new TfaServiceException("database failure");
            }
        } catch (JsonProcessingException e) {
            throw new TfaServiceException("Failed to store the used passwords");
        }
    }

    // Generate one time codes (Map of code used mapping)
    private Map<String, Boolean> generateOneTimeCodes(RBACPrincipal principal) throws TfaServiceException {
        try {
            long oneTimeCodes = policyManager.get().getEffectivePolicyElement(PolicyType.CLIENT_TFA_POLICY, principal, "totp_backups",
                    Long.class);

            Map<String, Boolean> codes = new HashMap<>();
            for (int i = 0; i < oneTimeCodes; i++) {
                codes.put(generateTotpSecret(), false);     // TODO shorter one time codes?
            }

            return codes;
        } catch (PolicyManagerException e) {
            throw new TfaServiceException("failed to read the policy");
        }

    }

    /**
     * Checks TOTP password for uuid against the user's enrolled secret.
     */
    @Override
    public TotpCodeCheckResult checkTotpPassword(int password, UUID uuid) throws TfaServiceException {
        // With no enrolled secret the result is FAIL, and the used-password list is neither read
        // nor written.
        String secret = userSettingsDAO.get().getSetting(uuid, com.fennoza.server.security.auth.TotpSetting.TOTP_SECRET.name());
        if (secret != null) {
            return checkTotpPassword(uuid, password, secret);
        } else {
            return TotpCodeCheckResult.FAIL;
        }
    }

    @Override
    public TotpEmergencyCodeResult checkTotpEmergencyCode(String password, UUID uuid) throws TfaServiceException {

        if (password == null) {
            // A null code fails and reports a count of zero.
            return new TotpEmergencyCodeResult(TotpEmergencyCodeCheckResult.FAIL, 0);
        }

        Map<String, Boolean> codes = retrieveTotpOneTimeCodes(uuid);
        // Unspent codes are the entries whose flag is false.
        int codesRemaining = (int) codes.values().stream().filter(t -> !t).count();

        if (codesRemaining == 0) {
            // Failure results report the total count, spent codes included.
            return new TotpEmergencyCodeResult(TotpEmergencyCodeCheckResult.FAIL_NO_BACKUP_CODES, codes.size());
        }

        if (codes.containsKey(password)) {
            // The code is marked spent and persisted before the remaining count is taken.
            if (codes.get(password) == false) {
                codes.put(password, true);                           // set the password code as used
                storeTotpOneTimeCodes(uuid, codes);

                // count remaining non spent codes. Used to inform the user
                int remaining = (int) codes.values().stream().filter(t -> !t).count();

                // Remove TOTP settings, force re enrol when there are no remaining codes.
                if (remaining == 0) {
                    // Spending the last code clears the secret and enrolled flag and sets the
                    // reset flag; the spent code map itself stays stored until the next verified
                    // enrolment overwrites it.
                    resetTotpSettings(uuid);
                }

                // Success. Also return remaining codes count
                return new TotpEmergencyCodeResult(TotpEmergencyCodeCheckResult.SUCCESS, remaining);
            } else {
                // code has been used before. return total codes count
                return new TotpEmergencyCodeResult(TotpEmergencyCodeCheckResult.FAIL_BACKUP_CODE_REUSE, codes.size());
            }
        } else {
            // Code provided but none matched. return total codes count
            return new TotpEmergencyCodeResult(TotpEmergencyCodeCheckResult.FAIL_INVALID_BACKUP_CODE, codes.size());
        }
    }

    /**
     * @param uuid     for the given user
     * @param password from the user
     * @param secret   the secret against which the password is being checked
     */
    private TotpCodeCheckResult checkTotpPassword(UUID uuid, int password, String secret) throws TfaServiceException {

        // Example with a 30 s step: at epoch second 1000 the three instants fall in steps 33, 34
        // (1030 s) and 32 (970 s).
        Instant now = timeService.get();
        List<Instant> checkTimes = Arrays.asList(now, now.plus(totp.getTimeStep()), now.minus(totp.getTimeStep()));

        // Expired entries are dropped before checking, and they are removed from storage only when
        // a success writes the map back.
        Map<Integer, Long> usedPasswords = removeOldUsedPasswords(retrieveUsedTotpPasswords(uuid));

        Key key = generateTotpKey(secret);

        try {
            for (Instant t : checkTimes) {
                // Comparison is numeric, so a code shown as 012345 arrives as 12345 and still
                // matches.
                int numericPass = totp.generateOneTimePassword(key, t);
                if (password == numericPass) {
                    // Reuse is keyed only on the six-digit value, so any matching value accepted
                    // in the last 90 seconds is rejected.
                    if (usedPasswords.containsKey(password)) {
                        return TotpCodeCheckResult.FAIL_TOTP_CODE_REUSE;
                    }
                    // The map is stored only on success; failed attempts leave it unchanged.
                    usedPasswords.put(password, System.currentTimeMillis());
                    storeUsedTotpPasswords(uuid, usedPasswords);

                    return TotpCodeCheckResult.SUCCESS;
                }
            }
        } catch (InvalidKeyException e) {
            log.warn("Failed to verify totp password", e);
            // A key the MAC rejects counts as a plain failure after logging.
            return TotpCodeCheckResult.FAIL;
        }

        // None of the three steps matched.
        return TotpCodeCheckResult.FAIL_INVALID_TOTP_CODE;
    }

    private Map<Integer, Long> removeOldUsedPasswords(Map<Integer, Long> usedPasswords) {

        // An entry stored at time t is kept up to t+90000 ms and removed once it is older.
        usedPasswords.entrySet().removeIf(e -> (System.currentTimeMillis() - e.getValue() > OLD_PASSWORD_STORAGE_TIME));

        return usedPasswords;
    }


    // Throws if the policy does not allow totp
    private void checkPolicyAllows(RBACPrincipal principal) throws TfaServiceUnauthorisedException {
        try {
            String mode = policyManager.get().getEffectivePolicyElement(PolicyType.CLIENT_TFA_POLICY, principal,
                    "totp_mode", String.class);

            // check that TFA settings are not turned off
            if (mode.equals("off")) {
                // Any mode other than "off" allows enrolment.
                throw new TfaServiceUnauthorisedException("feature_not_available");
            }

        } catch (PolicyManagerException e) {
            // Policy errors become an unauthorised result, so enrolment is refused when the mode
            // cannot be read.
            throw new TfaServiceUnauthorisedException("unknown_error");
        }
    }

    private Key generateTotpKey(String secret) {
        // Decodes the stored base32 text back into the raw 10-byte key; "RAW" is only the key's
        // algorithm label.
        return new SecretKeySpec(base32.decode(secret), "RAW");
    }

    @Override
    public String generateTotpSecret() {
        // A new SecureRandom is created on every call.
        SecureRandom r = new SecureRandom();
        byte[] b = new byte[TOTP_PRE_ENCODED_SECRET_LENGTH];

        for (int i = 0; i < b.length; i++) {
            // The cast keeps only the low 8 bits of each random int.
            b[i] = (byte) r.nextInt(Integer.MAX_VALUE);
        }

        // Ten bytes give 16 base32 characters, used both as a TOTP secret and as a backup code.
        return base32.encodeAsString(b);
    }

    // Turn off totp and delete associated settings
    @Override
    public void deleteTotpSettings(UUID uuid) throws TfaServiceException {

        String secret = userSettingsDAO.get().getSetting(uuid, com.fennoza.server.security.auth.TotpSetting.TOTP_SECRET.name());
        if (secret != null) {
            deleteTotpSecret(uuid);
        }

        // delete enrolled and reset attributes as well
        userSettingsDAO.get().deleteSettings(uuid, TotpSetting.TOTP_ENROLLED.name());
        userSettingsDAO.get().deleteSettings(uuid, TotpSetting.TOTP_RESET.name());

    }

    /**
     * Removes TOTP related attributes and sets the reset flag
     */
    @Override
    public void resetTotpSettings(UUID uuid) throws TfaServiceException {

        deleteTotpSettings(uuid);
        // This must come after deleteTotpSettings, which deletes TOTP_RESET, or the flag would be
        // lost.
        storeResetPending(uuid, true);


    }


    // Determine if user is enrolled in totp and the totp mode is not off.
    @Override
    public boolean requiresTotpCheck(RBACPrincipal principal) throws TfaServiceException {

        if (principal.getType() != PrincipalType.User) {
            // Only principals of type User can require a TOTP check.
            return false;
        }

        TotpStatus status = getTotpStatus(principal);

        // if totp_v1 enrolled then it needs checking
        if (status.isEnrolled() && !status.getMode().equals("off")) {
            return true;
        }

        return false;

    }

    @Override
    public boolean requiresTotpEnrolment(RBACPrincipal principal) throws TfaServiceException {

        if (principal.getType() != PrincipalType.User) {
            return false;
        }

        // When mode is mandatory this will require a prompt. Optional can only issue prompts on reset.
        TotpStatus status = getTotpStatus(principal);

        // Enrolled users never need an enrolment prompt.
        if (!status.isEnrolled()) {


            // A mandatory mode prompts whenever the user is not enrolled, while an optional mode
            // prompts only when the reset flag is set, for example after the last backup code was
            // spent; any other mode never prompts.
            if (status.getMode().equals("mandatory") || (status.getMode().equals("optional") && status.isReset())) {
                return true;
            }
        }

        return false;

    }


}
