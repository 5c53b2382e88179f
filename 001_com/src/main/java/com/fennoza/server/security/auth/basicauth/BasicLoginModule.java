/*
 * Implements password-based Basic Authentication as a two-step exchange. An empty authenticate
 * message is answered with a fresh random salt kept in m_salt. A message with a username and hash
 * then goes through doAuthentication, which builds a BasicAuthCallbackHandler, and login
 * recomputes the hash from the stored password and compares it. For users, a TOTP requirement
 * check and the doLogin policy result follow, and validateNewPassword reuses the same salt and
 * check for password changes. Because the salt and principal live in instance fields, one instance
 * must handle both messages of an exchange, in order.
 */
package com.fennoza.server.security.auth.basicauth;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.XMLUtils;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.PasswordDAO;
import com.fennoza.server.data.model.dao.TransactionDAO;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.AbstractLoginModule;
import com.fennoza.server.security.auth.AppSpecificPasswordService;
import com.fennoza.server.security.auth.AuthScheme;
import com.fennoza.server.security.auth.Credentials;
import com.fennoza.server.security.auth.DevicePasswordService;
import com.fennoza.server.security.auth.LoginResult;
import com.fennoza.server.security.auth.LoginResult.Code;
import com.fennoza.server.security.auth.TfaService;
import com.fennoza.server.security.auth.TfaServiceException;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;
import com.fennoza.utils.auth.PasswordUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.number.Base64Decoder;

import com.fennoza.utils.tuple.Tuple2;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import lombok.SneakyThrows;

public class BasicLoginModule extends AbstractLoginModule {
    /**
     * Appended to the username to form the key used to decrypt the new password in
     * validateNewPassword.
     */
    public static final String AUTH_PASSWORD_RESET = "AUTH_PASSWORD_RESET";

    /**
     * The random salt, which goes into the hash of the password.
     */
    private byte[] m_salt = null;

    /**
     * The user that was successfully logged in.
     */
    private RBACPrincipal principal = null;

    /**
     * Taken from the AppDataManager in the constructor; every password lookup, update, count and
     * removal goes through it.
     */
    PasswordDAO m_passwordDAO;

    /**
     * The callback handler.
     */
    private CallbackHandler m_callback_handler;

    /**
     * Creates a new instance of BasicLoginModule.
     */
    @SneakyThrows
    public BasicLoginModule(AppDataManager appDataManager,
            PolicyManager policyManager,
            AppSpecificPasswordService appSpecificPasswordService,
            DevicePasswordService devicePasswordService,
            TfaService tfaService, boolean fipsMode) throws EVLoginException {
        super(appDataManager, policyManager, tfaService);

        m_passwordDAO = appDataManager.getPasswordDB();

        // The check runs after the superclass and DAO are set up, but in FIPS mode construction
        // always throws, so no instance is ever returned.
        if (fipsMode) {
            throw new EVLoginException(LoginResult.FAILED,
                    "Attempted to create BASIC login module in FIPS mode.");
        }
    }

    /**
     * Gets the entry for the specified user, or null if none exists
     * 
     * @param username
     *            the name of the user to get
     */
    public String getPassword(String username) throws EVLoginException {
        try {
            // A null result means there is no entry, which login reports as an unknown username.
            // Otherwise the value is the encrypted form written by setPassword.
            return m_passwordDAO.getPassword(username);
        } catch (SQLException e) {
            // A database error reaches callers as a failed login, with LoginResult.FAILED and the
            // SQL exception as cause.
            throw new EVLoginException(LoginResult.FAILED,
                    "Failed to get password from database for username: "
                            + username,
                    e);
        }
    }

    /**
     * Checks the integrity of the password database.
     * 
     * @return true if the database appears complete
     */
    public boolean checkIntegrity() {
        return checkIntegrity(false);
    }

    /**
     * Checks the integrity of the password database.
     * 
     * @param quiet
     *            if true then no messages are written to the system logger
     * 
     * @return true if the database appears complete
     */
    public boolean checkIntegrity(boolean quiet) {
        if (!quiet) {
            Slf4jLoggerManager.getSystemLogger()
                    .info("Checking password database integrity.......");
        }

        // A SQL error leaves count at 0, so a database that cannot be queried is reported the same
        // way as an empty one, with false.
        long count = 0;
        try {
            count = m_passwordDAO.count();
        } catch (SQLException e) {
            // Continue
        }

        if (count <= 0) {
            if (!quiet) {
                Slf4jLoggerManager.getSystemLogger()
                        .warn("Integrity check failed, no login details found.");
            }
            return false;
        } else {
            if (!quiet) {
                Slf4jLoggerManager.getSystemLogger().info("DONE");
            }
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> setPassword(RBACPrincipal principal,
            String password, TransactionDAO tx) {

        String username = principal.getName();
        // The username is the encryption key, matching the decryptPassword(username, ...) calls in
        // login and checkPassword. A value stored under any other key would not decrypt there.
        String enc_password = PasswordUtils.encryptPassword(username, password);

        m_passwordDAO.updatePasswordByUsername(username, enc_password, tx);
        // OK
        return null;

    }

    /**
     * Get the known logins.
     * 
     * @return A list of known users.
     */
    @Override
    public List<String> getLogins() {
        List<String> logins  = null;
        
        try {
            logins = m_passwordDAO.getLogins();
        } catch (SQLException e) {
            // A SQL error and a null list both become unchecked exceptions, so this method never
            // returns null.
            throw new RuntimeException(e);
        }
        
            if (logins == null) {
            throw new RuntimeException("Failed to get login information.");
        }
        return logins;
    }

    /**
     * Initializes the Basic Authentication public singleton instance of
     * LoginModule.
     */
    public static void init(PolicyManager aPolicyManager, TfaService mfaService) throws EVLoginException {
        // Test the password database
        try {
            // A temporary instance with no app-specific or device password services and fipsMode
            // false is built only to run checkIntegrity; it is not kept.
            BasicLoginModule basicLogin = new BasicLoginModule(
                    AppDataManager.getInstance(), aPolicyManager, null, null,
                    mfaService, false);
            if (!basicLogin.checkIntegrity()) {
                throw new IllegalStateException(
                        "Password Database integrity check failed.");
            }
        } catch (Exception ex) {
            // Any failure, whether from construction, the DAO or an empty database, logs this
            // banner and is then rethrown unchanged.
            Slf4jLoggerManager.getSystemLogger().warn("\n"
                    + "******************************************************************\n"
                    + "THE PASSWORD DATABASE APPEARS TO BE CORRUPT. PLEASE CONSULT\n"
                    + "THE SERVER USER MANUAL FOR DETAIL ABOUT HOW TO REPAIR THE DATABASE.\n"
                    + "******************************************************************");
            throw ex;
        }
    }

    @Override
    public void removeLogin(RBACPrincipal principal) {
        // A null principal is ignored.
        if (principal != null) {
            m_passwordDAO.removePassword(principal.getName());
        }
    }

    @Override
    public boolean hasLogin(String searchString) {
        boolean hasPrincipal = false;

        try {
            // On a SQL error this variant logs and reports false, while hasLogin(RBACPrincipal)
            // throws instead.
            hasPrincipal = m_passwordDAO.hasLogin(searchString);
        } catch (SQLException e) {
            // log exception
            Slf4jLoggerManager.getSystemLogger().warn(
                    "Exception thrown looking for user.", e);
        }

        return hasPrincipal;
    }

    @Override
    @SneakyThrows
    public boolean hasLogin(RBACPrincipal principal) throws EVLoginException {
        try {
            return m_passwordDAO.hasLogin(principal.getName());
        } catch (SQLException e) {
            Slf4jLoggerManager.getSystemLogger().warn(
                    "Exception thrown looking for user.", e);
            throw new EVLoginException("Failed to find users.", e);
        }
    }

    @Override
    public Optional<String> getHostId() {
        // Basic authentication has no host identifier, so the result is always empty.
        return Optional.empty();
    }

    protected Optional<RBACPrincipal> retrieveUser(String username) throws RBACAmbiguousIdentifierException {
        // The lookup matches either name or email. An identifier that matches more than one
        // principal raises RBACAmbiguousIdentifierException.
        return pmp.getPrincipalByNameOrEmail(username);
    }

    /**
     * Performs the actual login, once we have the data from the client.
     * 
     * @return The User entry for the successfully logged-in user.
     * @throws EVLoginException
     *             If the user failed to login.
     */
    @SneakyThrows
    public RBACPrincipal login() throws EVLoginException {
        // Attempt authentication
        Callback[] callbacks = new Callback[2];

        // The prompt must be exactly "username", the only prompt BasicAuthCallbackHandler answers.
        TextInputCallback c_username = new TextInputCallback("username");
        BasicHashCallback c_hash = new BasicHashCallback();

        callbacks[0] = c_username;
        callbacks[1] = c_hash;

        try {
            // m_callback_handler starts unset and is assigned only in doAuthentication, so login
            // must run after it.
            m_callback_handler.handle(callbacks);

            String username = c_username.getText();
            byte[] hash = c_hash.getHash();
            // The salt read back is the one given to the handler, m_salt from the last challenge,
            // and not a value taken from the client's message.
            byte[] salt = c_hash.getSalt();

            // Get the password stored in user database.
            String stored_password = getPassword(username);

            if (stored_password == null) {
                throw new EVLoginException("Unknown username: " + username);
            }

            // The stored value is decrypted with the username as key, the reverse of setPassword.
            stored_password = PasswordUtils.decryptPassword(username,
                    stored_password);

            // The server repeats the client's computation by hashing the UTF-8 bytes of the
            // plaintext password with the challenge salt. Arrays.equals needs the same length and
            // bytes, so a hash made with another salt or encoding fails.
            byte[] stored_hash = null;
            // Hash the stored password with the salt to compare against the client's hash.
            stored_hash = PasswordUtils.generateHash(
                    stored_password.getBytes("UTF8"), salt);

            // Even when the hash matches, the login fails if no principal is found by that name or
            // email.
            if (!Arrays.equals(stored_hash, hash)) {
                throw new EVLoginException("Password doesn't match");
            }

            // Get the principal
            return retrieveUser(username)
                    .orElseThrow(() -> new EVLoginException(
                            "Failed to load principal."));

        } catch (IOException ioe) {
            // Checked exceptions from the handler, the encoding, hashing and lookup all become
            // EVLoginException, keeping only their message.
            throw new EVLoginException(
                    "Got exception processing login: " + ioe.getMessage());
        } catch (UnsupportedCallbackException uce) {
            throw new EVLoginException(
                    "Got exception processing login: " + uce.getMessage());
        } catch (NoSuchAlgorithmException nsae) {
            throw new EVLoginException(
                    "Got exception processing login: " + nsae.getMessage());
        } catch (RBACAmbiguousIdentifierException mue) {
            throw new EVLoginException(
                    "Got exception processing login: " + mue.getMessage());
        }
    }

    @Override
    @SneakyThrows
    public Authenticate authenticate(int controlType, ControlID rcId,
            Map<String, String> msgData) throws EVLoginException {

        // The supported modules entry is dropped before counting, so it never decides whether the
        // message is a challenge request (0 entries) or a credential message (2 entries).
        msgData.remove("supported_auth_modules");

        // If we didn't receive anything
        if (msgData.size() == 0) {
            // An empty message starts a new exchange. The previous principal is cleared and a new
            // salt replaces any earlier one, so a hash made against an older salt no longer
            // matches.
            this.principal = null;
            // Create new response
            Authenticate response = new Authenticate();
            Map<String, String> data = new HashMap<String, String>();

            data.put("options", "ALLOW_EMAIL_LOGIN");
            data.put("auth_module", AuthScheme.BASIC.toString());

            // Generate a radom salt for the Basic Authentication scheme.
            SecureRandom r = new SecureRandom();

            // Create a random bit array
            m_salt = new byte[16];
            // 16 bytes from SecureRandom; the array is kept in m_salt for the following credential
            // message.
            r.nextBytes(m_salt);

            // The client receives the salt in the form produced by XMLUtils.bytesToXML and hashes
            // its password with it.
            data.put("salt", XMLUtils.bytesToXML(m_salt));

            response.setAuthenticationData(data);
            return response;
        } // Check for valid message
        else if (msgData.size() == 2) {
            // If we didn't get a username
            if (!msgData.containsKey("username")) {
                // With exactly two entries, both must be username and hash, or the message is
                // rejected before any hashing.
                throw new EVLoginException(
                        "No 'username' in message data: " + msgData);
            }

            // Get the username
            String username = msgData.get("username");

            // Get the user object
            RBACPrincipal candidate;
            try {
                // An identifier that matches several principals is reported with
                // AMBIGUOUS_IDENTIFIER. An unknown one leaves candidate null, and null is passed
                // to assertNotLocked.
                cachePrincipalInfo(username);
                candidate = retrieveUser(username).orElse(null);
            } catch (RBACAmbiguousIdentifierException mui) {
                throw new EVLoginException(
                        LoginResult.AMBIGUOUS_IDENTIFIER, "Got exception while processing login "
                                + mui.getMessage());
            }

            // The lock check runs before the hash is verified.
            assertNotLocked(candidate);

            // If we didn't get a hash password
            if (!msgData.containsKey("hash")) {
                throw new EVLoginException(
                        "No 'hash' in message data: " + msgData);
            }

            // doAuthentication either sets this.principal or throws, so principal is non-null from
            // here on.
            Authenticate response = doAuthentication(controlType, rcId, username,
                    msgData.get("hash"),
                    msgData.get("options"));

            // we only support mfa checks for users
            if (principal.getType() == PrincipalType.User) {
                // Only User principals go through the TOTP and doLogin checks; other types get the
                // empty response straight after the hash match.
                boolean isMfaRequired = true;
                try {
                    isMfaRequired = tfaService.requiresTotpEnrolment(principal)
                            || tfaService.requiresTotpCheck(principal);
                } catch (TfaServiceException e) {
                    throw new EVLoginException(
                            "Failed to check Totp requirements", e);
                }
                // Basic authentication has no TOTP step, so a user who needs either enrolment or a
                // check is refused outright.
                if (isMfaRequired) {
                    throw new EVLoginException(
                            "Totp is required but not supported by basic auth");
                }
                // local user account
                // Perform the user login
                LoginResult loginResult = doLogin(principal, policyManager);
                // Codes not listed here, including success, fall out of the switch and return the
                // empty response from doAuthentication.
                switch (loginResult.getCode()) {
                    case FAILED:
                    case PASSWORD_REUSED:
                    case PASSWORD_COMPLEXITY_FAILED:                        
                        throw new EVLoginException(loginResult, "Login failed, passwords didn't match.");

                    case ALREADY_LOGGED_IN:
                        throw new EVLoginException(loginResult,
                                "Login failed, already logged in on a different machine.");

                    case ACCOUNT_LOCKED:
                        throw new EVLoginException(
                                loginResult, "Login failed, the account has been locked due to "
                               + "too many failed login attempts.");

                    case ACCOUNT_DISABLED:
                        throw new EVLoginException(
                               loginResult, "Login failed, the account has been disabled by "
                            + "an administrator.");

                    case ACCOUNT_INACTIVE:
                        throw new EVLoginException(
                                loginResult, "Login failed, the account has been made "
                               + "inactive as it has not logged in for too "
                               + "long a time.");

                    case PASSWORD_EXPIRED:
                    case CHANGE_PASSWORD: {
                        // Create new response
                        Authenticate resetResponse = new Authenticate();
                        // An expired or forced-change password is not an error. The client gets a
                        // response holding only password_reset_reason: PASSWORD_EXPIRED gives
                        // "password_expired", and CHANGE_PASSWORD gives "password_reset_required".
                        Map<String, String> data = new HashMap<String, String>();
                        
                        data.put("password_reset_reason", (loginResult.getCode() == Code.PASSWORD_EXPIRED ? "password_expired":"password_reset_required"));

                        resetResponse.setAuthenticationData(data);

                        return resetResponse;
                    }
                }
            }

            // Return the response
            return response;
        }

        // Log error
        ++failureCount;
        // Reached when the message holds neither 0 nor 2 entries after the modules entry is
        // removed; failureCount has just been increased.
        throw new EVLoginException(
                "Bad authenticate message data: {}", msgData.toString());
    }

    @Override
    @SneakyThrows
    public Tuple2<Authenticate, Credentials> validateNewPassword(
            int controlType, ControlID rcId, Map<String, String> msgData) throws EVLoginException {

        // Exactly three entries are expected: username, hash and new_password.
        if (msgData.size() == 3) {
            // If we didn't receive a username
            if (!msgData.containsKey("username")) {
                throw new EVLoginException(
                        "No 'username' in message data: " + msgData);
            }

            // If we didn't receive an hash password
            if (!msgData.containsKey("hash")) {
                throw new EVLoginException(
                        "No 'hash' in message data: " + msgData);
            }

            // If we didn't receive a new password
            if (!msgData.containsKey("new_password")) {
                throw new EVLoginException(
                        "No 'new_password' in message data: " + msgData);
            }

            // Get the username
            String username = msgData.get("username");
            String hash = msgData.get("hash");
            String new_password = msgData.get("new_password");

            // The key is the username followed by AUTH_PASSWORD_RESET, for example "alice" becomes
            // "aliceAUTH_PASSWORD_RESET". Decryption happens before the current password is
            // checked.
            String new_password_decrypted = PasswordUtils
                    .decryptPassword(username + BasicLoginModule.AUTH_PASSWORD_RESET, new_password);

            // The current password must still match the salted hash from the preceding challenge.
            // Only then are the new credentials returned with the response.
            Authenticate resp = doAuthentication(controlType, rcId, username,
                    hash, msgData.get("options"));

            return new Tuple2<>(resp,
                    new Credentials(username, new_password_decrypted));
        }

        ++failureCount;
        throw new EVLoginException(
                "Bad authenticate message data: " + msgData);
    }

    @SneakyThrows
    private Authenticate doAuthentication(int controlType, ControlID rcId,
            String username, String hash_password, String optionData) throws EVLoginException {
        try {
            // Permission is checked before the handler is built, with the result of
            // allowEmailLogin on the options string passed on. The client's hash arrives
            // Base64-encoded and is decoded for the handler, and the salt is the one from the last
            // empty authenticate message on this instance.
            checkLoginPermissible(controlType, rcId, username,
                    allowEmailLogin(optionData));

            // Setup the callbackhandler
            m_callback_handler = new BasicAuthCallbackHandler(m_salt, username,
                    new Base64Decoder().decode(hash_password));

            // Do the login
            this.principal = login();
        } catch (EVLoginException ere) {
            // Every failure, including those thrown by login, increases failureCount exactly once
            // here. Other exceptions are wrapped, keeping only their message.
            ++failureCount;
            throw ere;
        } catch (Exception e) {
            ++failureCount;
            throw new EVLoginException(
                    "Got exception while processing login: " + e.getMessage());
        }

        // Return empty response
        return new Authenticate();
    }

    @Override
    public boolean checkPassword(RBACPrincipal principal, String password) {
        String passwordFromDB = null;
        try {
            // A lookup error is printed and then treated like a missing entry, which is replaced
            // by an empty string before decryption.
            passwordFromDB = getPassword(principal.getName());
        } catch (EVLoginException ele) {
            ele.printStackTrace();
        }

        if (passwordFromDB == null) {
            passwordFromDB = "";
        }
        passwordFromDB = PasswordUtils.decryptPassword(principal.getName(),
                passwordFromDB);
        // The plaintext password must not be null, and the comparison is exact and case-sensitive.
        return (password.equals(passwordFromDB));
    }

    /**
     * Get the logged-in principal.
     * 
     * @return the principal of the logged in user.
     */
    @Override
    public RBACPrincipal getLoggedInPrincipal() {
        // Null until a login succeeds, and cleared again by an empty authenticate message.
        return this.principal;
    }

    @Override
    public RBACPrincipal getCurrentPrincipal() {
        // Returns the same field as getLoggedInPrincipal.
        return principal;
    }

}
