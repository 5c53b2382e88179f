/*
 * Immutable pairing of a result code with optional, untyped metadata, returned by the login and
 * password-change calls. The shared FAILED, OK and AMBIGUOUS_IDENTIFIER instances carry null
 * metadata, so callers can reuse them instead of allocating.
 */
package com.fennoza.server.security.auth;

public class LoginResult {

    public static final LoginResult FAILED = new LoginResult(Code.FAILED);
    public static final LoginResult OK = new LoginResult(Code.OK);
    public static final LoginResult AMBIGUOUS_IDENTIFIER = new LoginResult(Code.AMBIGUOUS_IDENTIFIER);
    private final Code code;
    private final Object metadata;

    public LoginResult(Code code) {
        this(code, null);
    }

    /**
     * Nothing ties the metadata to the code, so any object or null is accepted for any code.
     */
    public LoginResult(Code code, Object metadata) {
        this.code = code;
        this.metadata = metadata;
    }

    public Code getCode() {
        return code;
    }

    public Object getMetadata() {
        return metadata;
    }

    /** Login result codes with their error keys. */
    public enum Code {
        OK(""),
        FAILED("authentication_failed"),
        ALREADY_LOGGED_IN("name_in_use"),
        ACCOUNT_LOCKED("account_locked"),
        ACCOUNT_DISABLED("account_disabled"),
        ACCOUNT_INACTIVE("account_inactive"),
        CHANGE_PASSWORD("password_reset_required"),
        PASSWORD_EXPIRED("password_expired"),
        /**
         * This code and SERVER_FAILURE share the key "authentication_failed" with FAILED. The
         * error key alone cannot tell a complexity or server failure from a plain failed login, so
         * callers must check the code to do that.
         */
        PASSWORD_COMPLEXITY_FAILED("authentication_failed"),
        SERVER_FAILURE("authentication_failed"),
        PASSWORD_REUSED("password_reuse"),
        TOTP_REQUIRED("totp_v1_required"),
        TOTP_ENROLEMENT_REQUIRED("totp_v1_enrolment_required"),
        AMBIGUOUS_IDENTIFIER("ambiguous_identifier");

        private final String error;

        Code(String error) {
            this.error = error;
        }

        public final String getError() {
            return this.error;
        }
    }
}
