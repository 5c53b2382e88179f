package com.fennoza.server.security.auth;

import java.util.Arrays;

/**
 * Each constant's name is a per-user setting key. Renaming one stops the values already stored
 * under it from being found.
 */
public enum TotpSetting {
    /* User setting flag. When true the user is enrolled in totp_v1.
     */
    TOTP_ENROLLED,

    /* User setting that contains the TOTP secret that is awaiting verification
     */
    TOTP_PENDING_SECRET,

    /* User setting that contains the TOTP secret.
     */
    TOTP_SECRET,

    /* one time codes (used for emergency)
     */
    TOTP_ONE_TIME_CODES,

    /* the codes used within the OLD_PASSWORD_STORAGE_TIME window, used to prevent reuse
     */
    TOTP_USED_PASSWORDS,

    /* reset pending flag
     */
    TOTP_RESET;

    public static String[] asStrings() {
        return Arrays.stream(TotpSetting.class.getEnumConstants()).map(Enum::name).toArray(String[]::new);
    }
}
