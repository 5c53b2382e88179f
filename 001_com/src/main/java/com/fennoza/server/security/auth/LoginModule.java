package com.fennoza.server.security.auth;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.server.data.model.dao.TransactionDAO;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.utils.tuple.Tuple2;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;

/** Login modules. */
public interface LoginModule {

    /** Generate a new authentication challenge. */
    Authenticate authenticate(int controlType, ControlID instanceId, Map<String, String> secrets) throws EVLoginException;

    /** Try to validate. */
    Tuple2<Authenticate, Credentials> validateNewPassword(int controlType, ControlID instanceId,
            Map<String, String> credentials) throws EVLoginException;

    /** Adds the complexity rules pertaining to this login module. */
    void addModuleSpecificPasswordRules(Map<String, Object> rules);

    /**
     * Set the password of a user or an app.
     *
     * @param userOrAppName the user or app
     * @param password the new password
     * @param dm the transaction
     * @return Result of setting the password
     */
    Map<String, String> setPassword(RBACPrincipal userOrAppName, String password, TransactionDAO dm);

    /**
     * Boolean result only; the failure reason is not reported.
     */
    boolean checkPassword(RBACPrincipal userOrAppName, String password);

    boolean checkAppPassword(RBACPrincipal name, AppSpecificAccount password, String appName);

    /**
     * Count of consecutive failures tracked by this module.
     */
    int getFailureCount();

    RBACPrincipal getLoggedInPrincipal();

    List<String> getLogins();

    void removeLogin(RBACPrincipal user);

    /**
     * hasLogin(null) does not compile, because both the String and the RBACPrincipal overloads
     * match; cast the argument.
     */
    boolean hasLogin(String name) throws EVLoginException, RBACAmbiguousIdentifierException;

    /**
     * Principal-based counterpart of hasLogin(String).
     */
    boolean hasLogin(RBACPrincipal user) throws EVLoginException, RBACAmbiguousIdentifierException;

    Optional<String> getUsername();

    Optional<PrincipalType> getPrincipalType();

    Optional<String> getAppId();

    /**
     * Optional, so callers must handle the empty case.
     */
    Optional<String> getDevicePasswordId();

    Optional<String> getHostId();

    /**
     * Kept separate from getLoggedInPrincipal; the two methods are not aliases.
     */
    RBACPrincipal getCurrentPrincipal();
}
