package com.fennoza.server.security.auth;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.webservices.rest.model.user.TotpEnrol;
import com.fennoza.server.webservices.rest.model.user.TotpStatus;

import java.util.UUID;

/**
 * Two-factor authentication (TFA) Service.
 */
public interface TfaService {
    /** Secret length for Time-based One-Time Password. */
    static final int TOTP_SECRET_LENGTH = 16;
    /** The Time-based One-Time Password (TOTP) enrolment "enrol" action code. */
    static final String TOTP_ACTION_ENROL = "enrol";
    /** The Time-based One-Time Password (TOTP) enrolment "verify" action code. */
    static final String TOTP_ACTION_VERIFY = "verify";

    /**
     * Current TOTP state of the given user.
     */
    TotpStatus getTotpStatus(RBACPrincipal user) throws TfaServiceException;

    /**
     * The enrolment request String to generate a QR code.
     *
     * @param principal the requesting user.
     * @return the TOTP Enrolment String to generate a QR code.
     */
    TotpEnrol totpEnrol(RBACPrincipal principal, TotpEnrol totpRequest) throws TfaServiceEnrolledException, TfaServiceUnauthorisedException;

    /*
     * Enrol a verified user with a Time-based One-Time Password (TOTP).
     *
     * @param principal the requesting user.
     * @return the verified TOTP Enrolment.
     */
    TotpEnrol totpEnrolVerifiedUser(RBACPrincipal principal) throws TfaServiceException;

    /**
     * Second enrolment step; TOTP_ACTION_ENROL and TOTP_ACTION_VERIFY name the two actions.
     */
    TotpEnrol totpEnrolVerify(RBACPrincipal principal, TotpEnrol enrol) throws TfaServiceException;

    /**
     * Generates a new random secret for Time-based One-Time Password.
     *
     * @return a random Time-based One-Time Password secret.
     */
    String generateTotpSecret();

    /**
     * Validate a TOTP for the given user.
     *
     * @param totp             the TOTP to be checked.
     * @param idvUser          the user to be checked.
     * @return the result of the TOTP code check.
     */
    TotpCodeCheckResult checkTotpPassword(int totp, UUID idvUser) throws TfaServiceException;

    /**
     * Emergency codes arrive as a String, unlike the int TOTP above. The text, including any
     * leading zeros, therefore reaches the check intact, whereas an int TOTP such as 012345
     * arrives as 12345.
     */
    TotpEmergencyCodeResult checkTotpEmergencyCode(String emergencyCode, UUID idvUserId) throws TfaServiceException;

    /** Delete all totp settings */
    void deleteTotpSettings(UUID idvUser) throws TfaServiceException;

    /**
     * Reset TOTP backup codes and secret for this user.
     *
     * @param idvUser user_id.
     */
    void resetTotpSettings(UUID idvUser) throws TfaServiceException;

    /** Determine if a user requires TOTP authentication check. */
    boolean requiresTotpCheck(RBACPrincipal user) throws TfaServiceException;

    /** Determine if a user requires TOTP enrolment. */
    boolean requiresTotpEnrolment(RBACPrincipal user) throws TfaServiceException;

    /**
     * FAIL is the generic failure; the other two FAIL values name specific causes for callers that
     * report them.
     */
    enum TotpCodeCheckResult {
        SUCCESS,
        FAIL,
        FAIL_TOTP_CODE_REUSE,
        FAIL_INVALID_TOTP_CODE,
    }

    /**
     * Separate from TotpCodeCheckResult because backup codes can run out, which
     * FAIL_NO_BACKUP_CODES reports.
     */
    enum TotpEmergencyCodeCheckResult {
        SUCCESS,
        FAIL,
        FAIL_NO_BACKUP_CODES,
        FAIL_BACKUP_CODE_REUSE,
        FAIL_INVALID_BACKUP_CODE,
    }

    /**
     * Immutable pair with public final fields and no getters. remainingCodes is stored unchecked,
     * so any int is accepted.
     */
    class TotpEmergencyCodeResult {
        public final TotpEmergencyCodeCheckResult result;
        public final int remainingCodes;

        public TotpEmergencyCodeResult(TotpEmergencyCodeCheckResult result, int remainingCodes) {
            this.result = result;
            this.remainingCodes = remainingCodes;
        }
    }
}
