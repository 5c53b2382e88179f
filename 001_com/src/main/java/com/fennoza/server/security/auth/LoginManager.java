package com.fennoza.server.security.auth;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.server.logging.model.beans.LoginMetaData;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.utils.logger.AuditLog.AuditLogType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.sql.SQLException;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;

/**
 * The login overloads with an Integer or a String third argument both accept a bare null, so such
 * a call does not compile without a cast.
 */
public interface LoginManager {

    /**
     * Process a REST login request.
     * @param auth the authentication challenge
     * @param controlType the control role of the session logging in
     * @param resourceId the resource ID
     * @return A new challenge or a login result
     */
    Authenticate processMessage(Authenticate auth, int controlType, ControlID resourceId) throws EVLoginException;

    /**
     * Log in by user identifier (username, email, etc..)
     *
     * @param user         RBAC principal
     * @param authPassword the user's password
     */
    LoginResult login(RBACPrincipal user, String authPassword);

    /**
     * Log in by hostname, app specific password and app ID
     *
     * @param hostname hostname
     * @param password the app specific password
     * @param appId ID of the calling app
     * @return result of login attempt {@link LoginResult}
     */
    LoginResult loginApp(RBACPrincipal hostname, AppSpecificAccount password, String appId);

    /**
     * Log in by user, password and TFA password
     *
     * @param user         user
     * @param authPassword the user's password
     * @param tfaPassword  the TFA password
     */
    LoginResult login(RBACPrincipal user, String authPassword, Integer tfaPassword);

    /**
     * Log in by user, password and ClientIP
     *
     * @param user         user
     * @param authPassword the user's password
     * @param clientIP     client IP
     */
    LoginResult login(RBACPrincipal user, String authPassword, String clientIP);

    /**
     * Log in by user only
     *
     * @param user RBAC principal
     */
    LoginResult login(RBACPrincipal user);

    /**
     * changes a user's password
     *
     * @param user        user
     * @param oldPassword the current password
     * @param newPassword the new desired password
     * @return result of password change attempt. Code will be set to {@link
     *     LoginResult.Code#OK} if password change was successful, or with the
     *     appropriate {@link LoginResult.Code} for the failure mode
     */
    LoginResult changePassword(RBACPrincipal user, String oldPassword, String newPassword);

    /**
     * RBACPrincipal held by this manager.
     */
    RBACPrincipal getPrincipal();

    /**
     * @return the failure count of a user's consecutive password failures.
     */
    int getFailureCount();

    void reset();

    /**
     * setPassword(null, password) does not compile, because both the String and the RBACPrincipal
     * overloads match. Cast the null to pick one.
     */
    Optional<Map<String, String>> setPassword(String user, String password) throws SQLException, PasswordValidationException, EVLoginException, RBACAmbiguousIdentifierException;

    /**
     * Same as the two-argument form, with userProvided passed explicitly. The result is an
     * Optional map.
     */
    Optional<Map<String, String>> setPassword(String user, String password, boolean userProvided) throws EVLoginException, PasswordValidationException, RBACAmbiguousIdentifierException;

    /**
     * Principal-based counterpart of the String overload above.
     */
    Optional<Map<String, String>> setPassword(RBACPrincipal user, String password) throws SQLException, PasswordValidationException, EVLoginException, RBACAmbiguousIdentifierException;

    Optional<Map<String, String>> setPassword(RBACPrincipal user, String password, boolean userProvided) throws EVLoginException, PasswordValidationException, RBACAmbiguousIdentifierException;

    /**
     * Sets several passwords in one call. If any principal's password is unacceptable, this throws
     * PasswordValidationException, which carries the error list.
     */
    void setPasswords(Map<RBACPrincipal, String> passwords, boolean forceReset) throws PasswordValidationException, EVLoginException;

    /**
     * Removes the login of this one principal only.
     */
    void removeLogin(RBACPrincipal user);

    /**
     * Returns only true or false. Use login or changePassword when a LoginResult code is needed.
     */
    boolean checkPassword(RBACPrincipal user, String oldPassword);

    /**
     * Takes the same arguments as loginApp but returns a boolean instead of a LoginResult.
     */
    boolean checkAppPassword(RBACPrincipal hostname, AppSpecificAccount password, String appId);

    /**
     * Generates a random password for the user specified
     *
     * @param user user
     * @return The generated password
     */
    String generateRandomPassword(RBACPrincipal user) throws PolicyManagerException;

    /**
     * Get the username associated with this LoginManager
     *
     * @return Optional<String> username, or Optional.empty() if a username has not been set
     */
    Optional<String> getUsername();

    /**
     * @return the principal type associated with this LoginManager
     * @see RBACPrincipal#getPrincipalType()
     */
    Optional<PrincipalType> getPrincipalType();

    /**
     * Get the app ID associated with this LoginManager.
     *
     * @return Optional<String> the app id, or Optional.empty() if it has not been set yet.
     */
    Optional<String> getAppId();

    /**
     * Write a record to the login table
     *
     * @param logType      the audit log type
     * @param loginMetaData the login metaData
     */
    void recordLogin(AuditLogType logType, LoginMetaData loginMetaData);

    /**
     * Get the system's password complexity requirements.
     *
     * @return {@link Map}
     * @throws EVLoginException
     */
    Map<String, Object> getPasswordComplexityRequirements(RBACPrincipal user) throws EVLoginException;

    /**
     * Validate a password against complexity rules.
     *
     * @param principal the user to validate
     * @param password the password to  check
     * @return A list of rule validation error
     */
    List<String> validateUserPassword(RBACPrincipal principal, String password) throws EVLoginException;

    /**
     * Reports whether a password exists, not whether it is valid or unexpired.
     */
    boolean isPasswordSet(RBACPrincipal user) throws EVLoginException, RBACAmbiguousIdentifierException;
}
