/*
 * Runs a SCRAM-SHA-256 style challenge-response login over several calls to one instance, then can
 * accept an AES-encrypted new password. authenticate dispatches on the message keys: negotiation,
 * the client's first message (resolves the principal, loads or creates the SCRAM password, returns
 * salt, iterations and combined nonces), or the client's proof (checked against the stored client
 * key before the shared login checks). Fields carry state between these calls, so the first
 * message must precede the proof on the same instance, and addModuleSpecificPasswordRules must
 * precede validateNewPassword. Other entry points check plain passwords, store new ones and list
 * or remove SCRAM logins.
 */
package com.fennoza.server.security.auth.scramauth;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.XMLUtils;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.bean.ScramPassword;
import com.fennoza.server.data.model.dao.ScramPasswordDAO;
import com.fennoza.server.data.model.dao.TransactionDAO;
import com.fennoza.server.data.model.factory.ScramPasswordFactory;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.AbstractLoginModule;
import com.fennoza.server.security.auth.AppSpecificAccount;
import com.fennoza.server.security.auth.AppSpecificPasswordService;
import com.fennoza.server.security.auth.AppSpecificPasswordServiceException;
import com.fennoza.server.security.auth.AuthScheme;
import com.fennoza.server.security.auth.Credentials;
import com.fennoza.server.security.auth.DevicePasswordService;
import com.fennoza.server.security.auth.LoginResult;
import com.fennoza.server.security.auth.TfaService;
import com.fennoza.server.security.auth.TfaServiceException;
import com.fennoza.server.security.auth.basicauth.BasicLoginModule;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;
import com.fennoza.utils.auth.PasswordUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.tuple.Tuple2;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Provides support for SCRAM encoded request/response logins.
 *
 * At the moment we only support SHA-256 in the system. For authentication we
 * only ever check the clientKey - the client uses the pair (serverKey, clientKey) -
 * the clientKey is used to prove they (the client) know the password.
 */
public class ScramLoginModule extends AbstractLoginModule {


    /**
     * The number of bytes for a block of salt, or a nonce - 128 bits.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int IV_BYTES = 16;

    /**
     * Algorithm name passed to SecretKeySpec and to the JCE key-length query in the constructor.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String AES = "AES";
    /**
     * Transformation used to decrypt a new password; CBC needs the IV_BYTES-long nonce from
     * addModuleSpecificPasswordRules as its IV.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String AES_CBC = "AES/CBC/PKCS5Padding";

    /**
     * Source of SCRAM keys when the login name parses to an account that carries an app id.
     */
    protected final AppSpecificPasswordService appSpecificPasswordService;
    protected final DevicePasswordService devicePasswordService;
    /**
     * Set once the proof has been verified with an OK, PASSWORD_EXPIRED or CHANGE_PASSWORD result;
     * doValidateNewPassword refuses to run without it.
     */
    private boolean passwordChecked;
    @SuppressWarnings("CanBeFinal")
    protected boolean complete;
    /**
     * Principal resolved from the first message, or passed to checkAppPassword, and reused by
     * every later step.
     */
    protected RBACPrincipal scramUser;
    /**
     * Stored salt, iterations and base64 client and server keys for scramUser, loaded in the first
     * message and read again for the proof and for new-password decryption.
     */
    protected ScramPassword scramPassword;
    /**
     * Client nonce followed by the server nonce; the proof message must echo exactly these bytes.
     */
    protected byte[] scramCombinedNonces;
    protected ScramPasswordDAO scramPasswordDAO;
    /**
     * The gs2-cbind-flag from the first message, either n or y, whose UTF-8 bytes go into the auth
     * message.
     */
    protected String gs2_cbind_flag;
    protected PolicyManager policyManager;
    /**
     * Encryption modes offered to and accepted from the client, filled in the constructor and
     * possibly empty.
     */
    private List<String> newPasswordEncryptionModes;
    /**
     * IV for new-password decryption, replaced each time addModuleSpecificPasswordRules runs and
     * null until then.
     */
    private byte[] newPasswordNonce;
    /**
     * UTF-8 bytes of scram_username exactly as sent, not the parsed account user name; they start
     * the auth message.
     */
    protected byte[] userNameBytes;
    /**
     * Result of parsing the login name; its user name drives the principal lookup and its app id
     * selects the password source and whether TFA is checked.
     */
    protected AppSpecificAccount account;


    /**
     * Stores a ref to the
     * {@link com.fennoza.server.data.model.dao.ScramPasswordDAO}.
     *
     * @param manager data manager used to retrieve the dao
     */
    public ScramLoginModule(AppDataManager manager,
                            PolicyManager policyManager,
                            AppSpecificPasswordService appSpecificPasswordService,
                            DevicePasswordService devicePasswordService,
                            TfaService tfaService,
                            boolean enforceAes256) {

        super(manager, policyManager, tfaService);

        this.policyManager = policyManager;
        this.scramPasswordDAO = manager.getScramPasswordDAO();
        // Created before the try, so the list is never null even when the key-length query fails.
        this.newPasswordEncryptionModes = new ArrayList<>();
        this.appSpecificPasswordService = appSpecificPasswordService;
        this.devicePasswordService = devicePasswordService;

        // Example: with an unrestricted JCE policy and enforceAes256 false the list is aes-cbc-256
        // then aes-cbc-128; with a 128-bit limit and enforceAes256 true it stays empty and
        // doValidateNewPassword rejects every mode.
        try {
            // 256-bit is only offered where the installed JCE policy allows such key lengths.

            if (Cipher.getMaxAllowedKeyLength(AES) >= 256) {
                this.newPasswordEncryptionModes.add("aes-cbc-256");
            }

            if (!enforceAes256) {
                this.newPasswordEncryptionModes.add("aes-cbc-128");
            }

        } catch (NoSuchAlgorithmException e) {
            // The failure is only logged; since the key-length query is the first call, the mode
            // list stays empty.
            Slf4jLoggerManager.getSystemLogger().warn("Exception while initialising SCRAM module.", e);
        }
    }

    /**
     * Answers the module negotiation with the login options and the SCRAM
     * scheme of this module.
     *
     * @param message The auth data from the message to authenticate.
     * @return An Authenticate with the negotiation result.
     */
    protected Authenticate completeModuleNegotiation(Map<String, String> message) {

        Authenticate authenticate;
        authenticate = new Authenticate();

        // The incoming message is not read, so every negotiation gets the same reply: email login
        // allowed and the SCRAM-SHA-256 scheme name.
        authenticate.addAuthenticationData("options", "ALLOW_EMAIL_LOGIN");
        authenticate.addAuthenticationData("auth_module", AuthScheme.SCRAM_SHA256.toString());

        return authenticate;
    }

    /**
     * Requires account and scramUser to be set. App accounts must have an app password, so null
     * there is an error; for other accounts a null from the DAO is returned and means no SCRAM
     * password is stored yet.
     */
    @SneakyThrows
    protected ScramPassword getScramPassword() throws EVLoginException {

        // For app specific accounts we get the password from the app specific password service.
        if (account.getAppId().isPresent()) {
            try {
                ScramPassword p = appSpecificPasswordService.getScramPassword(this.scramUser, account.getAppId().get());
                if (p == null) {
                    throw new EVLoginException("No ScramPassword available for given appId.");
                } else {
                    return p;
                }
            } catch (AppSpecificPasswordServiceException e) {
                // The service exception's detail is not passed on to the caller.
                throw new EVLoginException("Failed to retrieve application specific password for scram validation.");
            }

        }
        return scramPasswordDAO.get(this.scramUser.getUuid());
    }

    /**
     * Handles the client's first message: checks the channel-binding flag, loads or creates the
     * stored password, checks the account lock and returns salt, iterations and combined nonce.
     * The login-type check runs after the reply is built but still throws before it is returned.
     */
    @SneakyThrows
    protected Authenticate processFirstScramMessage(int controlType, ControlID id, Map<String, String> message) throws EVLoginException {

        gs2_cbind_flag = message.get("scram_gs2-cbind-flag");

        // Only n and y pass; a missing flag arrives as null and fails here too, so the flag is
        // non-null when the auth message is built later.
        if (!("n".equals(gs2_cbind_flag) || "y".equals(gs2_cbind_flag))) {
            throw new EVLoginException("Invalid gs2-cbind-flag detected, this server does not support channel binding.");
        }

        // Malformed base64 makes the decoder throw IllegalArgumentException, which is not an
        // EVLoginException.
        byte[] clientNonce = Base64.getDecoder().decode(message.get("scram_nonce"));

        // Null when no SCRAM password has been stored for the user yet; it is then upgraded from the basic password.

        scramPassword = this.getScramPassword();
        // The lock check runs before any upgrade, so a locked account never has its basic password
        // converted.
        assertNotLocked(scramUser);

        // upgradeToScram persists the new SCRAM rows, so later logins find them and skip this
        // branch.
        if (scramPassword == null) {
            scramPassword = this.upgradeToScram(this.scramUser);
        }

        // Now we need to make a response message:

        Authenticate authenticate;
        authenticate = new Authenticate();

        // Example: a 24-byte client nonce and a 16-byte server nonce give a 40-byte array with the
        // client bytes first; the proof message must echo all 40 bytes.
        byte[] serverNonce = PasswordUtils.generateSalt();
        ByteBuffer scramCombinedNonceBytes;
        scramCombinedNonceBytes = ByteBuffer.allocate(clientNonce.length + serverNonce.length);
        scramCombinedNonceBytes.put(clientNonce);
        scramCombinedNonceBytes.put(serverNonce);

        // Kept for processSecondScramMessage, which compares these exact bytes and puts them into
        // the auth message.
        this.scramCombinedNonces = scramCombinedNonceBytes.array();

        authenticate.addAuthenticationData("scram_iterations", Integer.toString(scramPassword.getIterations()));
        // The salt is stored as base64; it is decoded and re-encoded with XMLUtils for the wire.
        authenticate.addAuthenticationData("scram_salt", XMLUtils.bytesToXML(Base64.getDecoder().decode(scramPassword.getSalt())));
        authenticate.addAuthenticationData("scram_nonce", XMLUtils.bytesToXML(this.scramCombinedNonces));
        // Throws when an app-specific login is used but the policy does not enable app passwords.
        checkLoginTypeAllowed();
        return authenticate;
    }

    /**
     * Keeps the raw name bytes for the auth message and parses the name into the account used for
     * lookup and app-id checks; must run before getScramPassword or checkLoginTypeAllowed.
     */
    protected void cacheUserName(ControlID id, Map<String, String> message) throws EVLoginException {

        String userName = message.get("scram_username");

        if (userName == null) {
            throw new EVLoginException("Failed to extract user name.");
        }

        try {
            // UTF8 is an alias of UTF-8, which every Java platform supports, so the catch is not
            // expected to be reached.
            userNameBytes = userName.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new EVLoginException("Failed to extract user name.", e);
        }
        this.account = appSpecificPasswordService.parse(userName);
    }

    /**
     * Verifies the client proof, runs the shared login checks and returns the server proof. The
     * client key is recovered as proof XOR HMAC(stored client key, auth message), hashed and
     * compared with the stored client key, so the stored value is the hashed form and only a
     * client holding the unhashed key passes.
     */
    @SneakyThrows
    protected Authenticate processSecondScramMessage(int controlType, ControlID id, Map<String, String> message) throws EVLoginException {

        byte[] combinedNonces = Base64.getDecoder().decode(message.get("scram_nonce"));

        // Arrays.equals is false when the field is still null, so a proof without a prior first
        // message on this instance is rejected here.
        if (!Arrays.equals(this.scramCombinedNonces, combinedNonces)) {

            throw new EVLoginException("Provided nonces did not match.");
        }

        // if this is actually unsupported encoding we have big problems - so we just catch the error
        // and send a vague statement to the client.
        byte[] clientModifiedAuthMessage;
        byte[] saltBytes;
        byte[] serverModifiedAuthMessage;
        byte[] authMessage;
        byte[] iterationsBytes;
        byte[] gs2_cbind_flag_bytes;

        try {
            iterationsBytes = Integer.toString(this.scramPassword.getIterations()).getBytes("UTF8");
            gs2_cbind_flag_bytes = gs2_cbind_flag.getBytes("UTF8");
            saltBytes = Base64.getDecoder().decode(this.scramPassword.getSalt());
            ByteBuffer authMessageBytes;
            // Example: user name ann (3 bytes), flag n (1 byte), 40 nonce bytes, a 16-byte salt
            // and iterations 4096 (4 bytes) give a 64-byte auth message; the client must
            // concatenate the same fields in this order with no separators.
            authMessageBytes = ByteBuffer.allocate(userNameBytes.length + gs2_cbind_flag_bytes.length + scramCombinedNonces.length + saltBytes.length + iterationsBytes.length);
            authMessageBytes.put(userNameBytes);
            authMessageBytes.put(gs2_cbind_flag_bytes);
            authMessageBytes.put(this.scramCombinedNonces);
            authMessageBytes.put(saltBytes);
            authMessageBytes.put(iterationsBytes);

            authMessage = authMessageBytes.array();

            Mac hmacsha256 = PasswordUtils.generateHmac(Base64.getDecoder().decode(scramPassword.getClientKey()));
            clientModifiedAuthMessage = hmacsha256.doFinal(authMessage);

            byte[] clientMsg = Base64.getDecoder().decode(message.get("scram_proof"));
            // Undoes the client's XOR of its key with the same HMAC; only the correct key yields a
            // value whose hash matches the stored one.
            byte[] recoveredClientKey = PasswordUtils.xor(clientMsg, clientModifiedAuthMessage);

            // Compared as strings, so rfc5802H must produce the same encoding as the stored client
            // key.
            String recoveredClientKeySha256 = PasswordUtils.rfc5802H(recoveredClientKey);

            if (!recoveredClientKeySha256.equals(this.scramPassword.getClientKey())) {
                throw new EVLoginException("Invalid client key!");
            }

            // Do the login

            boolean allowEmail = allowEmailLogin(message);

            // Runs only after the proof check, so permission failures are reported only to clients
            // that know the password.
            checkLoginPermissible(controlType, id, this.scramUser.getName(), allowEmail);

            Authenticate authenticate;
            authenticate = new Authenticate();

            LoginResult result;
            // The result code decides below whether the login counts; the server proof is built
            // whatever the code is.
            result = this.doLogin(this.scramUser, this.policyManager);

            // Create the message to send back to the client

            // Now generate the HMAC so client can check we have a matching serverKey
            Mac hmacsha256Server = PasswordUtils.generateHmac(Base64.getDecoder().decode(scramPassword.getServerKey()));
            serverModifiedAuthMessage = hmacsha256Server.doFinal(authMessage);

            authenticate.addAuthenticationData("scram_proof", XMLUtils.bytesToXML(serverModifiedAuthMessage));

            // Only OK, PASSWORD_EXPIRED and CHANGE_PASSWORD return with passwordChecked set; the
            // other listed codes throw with the result attached, and unlisted codes return the
            // reply without setting it.
            switch (result.getCode()) {

                case OK:

                    this.passwordChecked = true;
                    break;

                case FAILED:
                case PASSWORD_REUSED:
                case PASSWORD_COMPLEXITY_FAILED:
                    throw new EVLoginException(result,
                            "Login failed, passwords didn't match.");

                case ALREADY_LOGGED_IN:
                    throw new EVLoginException(result,
                            "Login failed, already logged in on a different machine.");

                case ACCOUNT_LOCKED:
                    throw new EVLoginException(result,
                            "Login failed, the account has been locked due to too many failed login attempts.");

                case ACCOUNT_DISABLED:
                    throw new EVLoginException(result,
                            "Login failed, the account has been disabled by an administrator.");

                case ACCOUNT_INACTIVE:
                    throw new EVLoginException(result,
                            "Login failed, the account has been made inactive as it has not logged in for too long a time.");

                case PASSWORD_EXPIRED:
                case CHANGE_PASSWORD:
                    // Was OK, but needs to be changed on login or expired.
                    // Note that in both cases they must still proceed to validate_new_password.

                    this.passwordChecked = true;

                    // The reason key added here is what authenticate checks before setting
                    // complete, so a pending reset keeps the login incomplete.
                    String reason = result.getCode() == LoginResult.Code.PASSWORD_EXPIRED ?
                            "password_expired" : "password_reset_required";

                    Map<String, String> authData = authenticate.getAuthenticationData();
                    authData.put("password_reset_reason", reason);

                    authenticate.setAuthenticationData(authData);
                    break;
                default:
                    break;
            }

            return authenticate;
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
            // The cause is dropped, so the client only sees a generic server error.
            throw new EVLoginException("Server error.");
        }
    }

    /**
     * Handles a SCRAM message: the module negotiation, the client's first
     * message or the client's proof. Returns an Authenticate with the data
     * the client needs for the next step.
     *
     * @param controlType The control role of the session logging in.
     * @param id      The control ID of the SSL socket through which the request came.
     * @param message The auth data from the message to authenticate.
     * @return An Authenticate with the data required to authenticate the user.
     */
    @Override
    @SneakyThrows
    public Authenticate authenticate(int controlType, ControlID id, Map<String, String> message) throws EVLoginException {

        // The three first-message keys are tested first, so a message carrying them plus a proof
        // is treated as a first message; the order of these checks decides which step runs.
        if (message.containsKey("scram_username") &&
                message.containsKey("scram_nonce") &&
                message.containsKey("scram_gs2-cbind-flag")) {

            cacheUserName(id, message);

            try {
                // Lookup uses the parsed account user name, not the raw scram_username; a missing
                // user and an ambiguous name both end the login.
                this.scramUser = this.getPrincipalByNameOrEmail(this.account.getUserName(), allowEmailLogin(message)).orElseThrow(() -> new EVLoginException("User does not exist."));
                cachePrincipalInfo(this.account.getUserName());
            } catch (RBACAmbiguousIdentifierException e) {
                throw new EVLoginException(LoginResult.AMBIGUOUS_IDENTIFIER, "Got exception while processing login " + e.getMessage());
            }

            return processFirstScramMessage(controlType, id, message);
        }

        if (message.containsKey("scram_nonce") &&
                message.containsKey("scram_proof")) {

            // Relies on scramUser, account, scramPassword and the nonces set by the first message
            // on this instance.
            Authenticate ret = processSecondScramMessage(controlType, id, message);

            // If TFA is enabled next step is the tfa authentication step...
            try {
                // App-specific logins skip the TFA requirement entirely.
                if (!account.getAppId().isPresent()) {
                    if (tfaService.requiresTotpEnrolment(scramUser) || tfaService.requiresTotpCheck(scramUser)) {
                        // Not caught by the surrounding try, which only catches
                        // TfaServiceException, so complete stays false and the reply with the
                        // server proof is not returned.
                        throw new EVLoginException(new LoginResult(LoginResult.Code.TOTP_REQUIRED), "Additional factor required.");
                    }
                }
                // Otherwise, we are done here, unless a new password must be set first.
                if (!ret.getAuthenticationData().containsKey("password_reset_reason")) {
                    complete = true;
                }
            } catch (TfaServiceException e) {
                throw new EVLoginException("Failed to check two factor requirements.");
            }

            return ret;
        }

        // Only reached when neither SCRAM step matched.
        if (message.containsKey("supported_auth_modules")) {
            return completeModuleNegotiation(message);
        }

        throw new EVLoginException("Invalid SCRAM message.");
    }

    /**
     * Only User principals consult the app_specific_passwords element of CLIENT_TFA_POLICY,
     * defaulting to false; for any other principal type app passwords count as disabled, so an
     * app-specific login is always refused. Logins without an app id always pass.
     */
    @SneakyThrows
    protected void checkLoginTypeAllowed() throws EVLoginException {
        boolean appSpecificPasswordsEnabled = false;
        if (this.scramUser.getType() == PrincipalType.User) {
            appSpecificPasswordsEnabled = this.policyManager.getEffectivePolicyElement(PolicyType.CLIENT_TFA_POLICY,
                    this.scramUser,
                    "app_specific_passwords",
                    Boolean.class,
                    Boolean.FALSE);
        }

        if (this.account.getAppId().isPresent() && !appSpecificPasswordsEnabled) {
            throw new EVLoginException("App passwords are not enabled.");
        }
    }

    /**
     * Decrypts the new password first, then repeats the TFA check; unlike authenticate it applies
     * that check to app-specific accounts too. When a TFA step is pending it throws
     * additional_factor_required and complete stays false.
     */
    @Override
    public Tuple2<Authenticate, Credentials> validateNewPassword(int controlType, ControlID id,
                                                                 Map<String, String> message)
            throws EVLoginException {
        Tuple2<Authenticate, Credentials> ret = doValidateNewPassword(message);

        try {
            if (tfaService.requiresTotpEnrolment(scramUser) || tfaService.requiresTotpCheck(scramUser)) {
                throw new EVLoginException("additional_factor_required");
            }
            complete = true;

        } catch (TfaServiceException e) {
            throw new EVLoginException("Failed to check two factor requirements.");
        }


        return ret;
    }

    /**
     * Decrypts the new password sent by the client, using the client key and
     * the nonce handed out in {@link #addModuleSpecificPasswordRules(Map)}.
     *
     * @param message The auth data from the message to authenticate.
     * @return An Authenticate and the credentials holding the new password.
     * @throws EVLoginException If the new password provided is invalid.
     */

    @NotNull
    @SneakyThrows
    Tuple2<Authenticate, Credentials> doValidateNewPassword(Map<String, String> message) throws EVLoginException {
        // All three conditions are required; a message lacking either key, or arriving before a
        // verified proof, falls through to the final exception.
        if (passwordChecked && message.containsKey("new_password")
                && message.containsKey("password_encryption_mode")) {

            try {
                String encryptionMode = message.get("password_encryption_mode");

                // Check if the encryption mode is allowed or not.
                if (!this.newPasswordEncryptionModes.contains(encryptionMode)) {
                    throw new EVLoginException(String.format("Encryption mode %s not allowed", encryptionMode));
                }

                int keyLengthBytes;

                switch (encryptionMode) {
                    case "aes-cbc-128":
                        keyLengthBytes = 16;
                        break;
                    case "aes-cbc-256":
                        keyLengthBytes = 32;
                        break;
                    default:
                        keyLengthBytes = 16;
                }

                // Example: aes-cbc-256 takes the first 32 bytes of the decoded client key and
                // aes-cbc-128 the first 16; arraycopy throws if the decoded key is shorter than
                // that.
                byte[] keyBytes = new byte[keyLengthBytes];

                System.arraycopy(Base64.getDecoder().decode(scramPassword.getClientKey()), 0, keyBytes, 0, keyBytes.length);


                SecretKeySpec key = new SecretKeySpec(keyBytes, AES);
                // newPasswordNonce must already be set by addModuleSpecificPasswordRules, and the
                // client must have encrypted with this same IV.
                IvParameterSpec iv = new IvParameterSpec(this.newPasswordNonce);

                Cipher cipher = Cipher.getInstance(AES_CBC);
                cipher.init(Cipher.DECRYPT_MODE, key, iv);
                byte[] ciphertext = Base64.getDecoder().decode(message.get("new_password"));
                // A wrong key or IV usually shows up as a padding error, a
                // GeneralSecurityException, reported below as a decryption failure.
                byte[] plaintext = cipher.doFinal(ciphertext);

                // The credentials pair the principal's name with the decrypted UTF-8 text; the
                // returned Authenticate is empty.
                return new Tuple2<>(new Authenticate(), new Credentials(this.scramUser.getName(), new String(plaintext, "UTF-8")));

            } catch (GeneralSecurityException e) {
                throw new EVLoginException("Could not decrypt password.", e);
            } catch (UnsupportedEncodingException e) {

                throw new EVLoginException("Could not decode password.", e);
            }

        }

        throw new EVLoginException("Either not authenticated or did not provide a new password.");
    }

    /**
     * Add required data to the map that the client will use to build the
     * new password request: the nonce used as IV and the encryption modes
     * the client may choose from.
     */
    @Override
    public void addModuleSpecificPasswordRules(Map<String, Object> rules) {

        // A fresh nonce on every call; a later call replaces the IV the client must use for its
        // next request.
        newPasswordNonce = PasswordUtils.generateSalt(IV_BYTES);

        rules.put("password_nonce", XMLUtils.bytesToXML(newPasswordNonce));
        // Example: with both modes available the client receives aes-cbc-256,aes-cbc-128.
        rules.put("password_encryption_modes", StringUtils.join(this.newPasswordEncryptionModes, ","));
    }

    /**
     * Converts a stored basic password into SCRAM rows: reads it through a BasicLoginModule built
     * on the same managers, decrypts it with the user name, stores SCRAM keys derived from the
     * plaintext and reads them back.
     */
    @SneakyThrows
    protected ScramPassword upgradeToScram(RBACPrincipal person) throws EVLoginException {
        // attempt to upgrade the basic auth password to a scram_password using the old password

        BasicLoginModule basicLoginModule = new BasicLoginModule(this.appDataManager, this.policyManager,
                this.appSpecificPasswordService,
                this.devicePasswordService, this.tfaService, false);
        // A null plaintext means there is no basic password to convert.
        String plainTextPassword = PasswordUtils.decryptPassword(person.getName(), basicLoginModule.getPassword(person.getName()));
        if (plainTextPassword == null) {
            throw new EVLoginException("No existing password, cannot upgrade.");
        }

        try {
            // Set the scram_password rows using the PLAINTEXT password.
            scramPasswordDAO.set(person.getUuid(), plainTextPassword);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new EVLoginException("Failed to persist SCRAM encoded password.");
        }

        // Reading the row back returns exactly the salt, iterations and keys later logins will
        // load.
        ScramPassword ret = scramPasswordDAO.get(person.getUuid());

        if (ret == null) {
            throw new EVLoginException("Password for the user does not exist");
        }

        // The basic password is left in place.
        return ret;
    }

    /**
     * Returns the new salt and iterations for the client; on a crypto or encoding failure the
     * error is only logged and an empty map is returned, so an empty map means nothing was stored.
     */
    @Override
    public Map<String, String> setPassword(RBACPrincipal person, String password, TransactionDAO txManager) {

        Map<String, String> ret = new HashMap<>();

        try {
            ScramPassword newPassword = scramPasswordDAO.set(person.getUuid(), password, txManager);
            ret.put("scram_iterations", Integer.toString(newPassword.getIterations()));
            ret.put("scram_salt", XMLUtils.bytesToXML(Base64.getDecoder().decode(newPassword.getSalt())));
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Could not store new password.");
        }

        return ret;
    }

    /**
     * Overwrites scramUser, account and scramPassword on this instance as a side effect. Derives
     * keys from the given password with the stored salt and iterations and requires both client
     * and server keys to match; any listed failure, including no app password for the app id,
     * gives false.
     */
    @Override
    public boolean checkAppPassword(RBACPrincipal person, AppSpecificAccount account, String password) {

        try {

            this.scramUser = person;
            this.account = account;
            this.scramPassword = this.getScramPassword();

            // Using the stored salt and iteration count means equal keys can only come from the
            // same password.
            ScramPassword enteredPassword = ScramPasswordFactory.getScramPassword(person.getUuid(), password, org.apache.commons.codec.binary.Base64.decodeBase64(this.scramPassword.getSalt()), this.scramPassword.getIterations());

            return this.scramPassword.getClientKey().equals(enteredPassword.getClientKey()) && this.scramPassword.getServerKey().equals(enteredPassword.getServerKey());
        } catch (GeneralSecurityException | UnsupportedEncodingException | EVLoginException e) {
            return false;
        }
    }

    /**
     * Unlike checkAppPassword it always reads the DAO, ignores app ids and leaves the module's
     * fields alone; a missing SCRAM password triggers a persistent upgrade first, so a mere check
     * can write rows.
     */
    @Override
    public boolean checkPassword(RBACPrincipal person, String password) {

        try {
            ScramPassword storedPassword = scramPasswordDAO.get(person.getUuid());

            if (storedPassword == null) {
                storedPassword = this.upgradeToScram(person);
            }

            ScramPassword enteredPassword = ScramPasswordFactory.getScramPassword(person.getUuid(), password, org.apache.commons.codec.binary.Base64.decodeBase64(storedPassword.getSalt()), storedPassword.getIterations());

            return storedPassword.getClientKey().equals(enteredPassword.getClientKey()) && storedPassword.getServerKey().equals(enteredPassword.getServerKey());
        } catch (GeneralSecurityException | UnsupportedEncodingException | EVLoginException e) {
            return false;
        }
    }

    /**
     * This method gets the currently logged in principal.
     *
     * @return The logged in principal once login has completed, otherwise null.
     */
    @Override
    public RBACPrincipal getLoggedInPrincipal() {
        if (this.complete) {
            return this.scramUser;
        }
        return null;
    }

    /**
     * This method gets the names of all users that have a stored SCRAM password.
     *
     * @return The names of all users that can log in through this module.
     */
    @Override
    public List<String> getLogins() {
        // Stored logins whose pmp::getPrincipal lookup comes back empty are dropped, so the list
        // can be shorter than the stored rows.
        return this.scramPasswordDAO.getLogins().stream()
                .map(pmp::getPrincipal)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(RBACPrincipal::getName)
                .collect(Collectors.toList());
    }

    /**
     * This method removes the user's login from this entity so that the
     * person cannot use this entity to log in.
     *
     * @param person the user to remove.
     */
    @Override
    public void removeLogin(RBACPrincipal person) {
        // A null person is ignored.
        if (person != null) {
            this.scramPasswordDAO.remove(person.getUuid());
        }

    }

    /**
     * @param namOrEmail The name to check
     * @return true if the user whose name is provided
     * is able to log in through this entity.
     */
    @Override
    public boolean hasLogin(String namOrEmail) throws RBACAmbiguousIdentifierException {

        Optional<RBACPrincipal> principal;
        // RBACAmbiguousIdentifierException from this lookup propagates, while an EVLoginException
        // from the database check below becomes false.
        principal = this.pmp.getPrincipalByNameOrEmail(namOrEmail);

        if (principal.isPresent()) {
            try {
                return this.hasLogin(principal.get());
            } catch (EVLoginException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * @param person The person whose login you wish to check
     * @return true if the user is able to log in through this entity.
     */
    @Override
    @SneakyThrows
    public boolean hasLogin(RBACPrincipal person) throws EVLoginException {
        try {
            // A null person gives false without a query; a database error surfaces as
            // EVLoginException rather than false.
            return person != null && (Objects.nonNull(scramPasswordDAO.getChecked(person.getUuid())));
        } catch (SQLException e) {
            throw new EVLoginException("Failed to find user.", e);
        }
    }


    @Override
    public Optional<String> getAppId() {
        // Empty until cacheUserName or checkAppPassword has set the account.
        Optional<String> appId = Optional.empty();
        if (this.account != null) {
            appId = this.account.getAppId();
        }
        return appId;
    }

    @Override
    public Optional<String> getHostId() {
        // This module never reports a host id.
        return Optional.empty();
    }

    @Override
    public RBACPrincipal getCurrentPrincipal() {
        // Unlike getLoggedInPrincipal, returns the principal as soon as the first message resolved
        // it, even if the login never completes.
        return scramUser;
    }


}
