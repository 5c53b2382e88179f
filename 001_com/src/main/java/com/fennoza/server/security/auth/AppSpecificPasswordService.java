/*
 * Manages per-principal app-specific passwords. Each one has a short password ID, a generated
 * secret and a description. Callers parse a login name to find an embedded password ID, then fetch
 * the SCRAM credentials for that ID. Create, renew, delete and list are the management operations,
 * and failures surface as the AppSpecificPasswordServiceException subclasses.
 */
package com.fennoza.server.security.auth;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.bean.ScramPassword;
import com.fennoza.server.data.model.dao.TransactionDAO;
import com.fennoza.server.logging.model.beans.LoginMetaData;
import com.fennoza.server.webservices.rest.model.user.AppSpecificPassword;

import java.util.List;
import java.util.UUID;

public interface AppSpecificPasswordService {

    /**
     * Splits a login name into base username and optional app password ID. It never rejects input;
     * names without an ID pass through unchanged.
     */
    AppSpecificAccount parse(String userName);

    AppSpecificPassword createPassword(RBACPrincipal user, AppSpecificPassword password) throws AppSpecificPasswordServiceDatabaseException, AppSpecificPasswordMaxEntriesException, AppSpecificPasswordServiceException;

    void deleteAppPassword(RBACPrincipal user, String passwordId) throws AppSpecificPasswordServiceDatabaseException;

    void deleteAppPasswords(RBACPrincipal user) throws AppSpecificPasswordServiceDatabaseException;

    /**
     * Runs inside the caller's TransactionDAO and declares no checked exception, unlike the
     * single-argument form.
     */
    void deleteAppPasswords(RBACPrincipal user, TransactionDAO dao);

    List<AppSpecificPassword> getAppSpecificPasswords(RBACPrincipal rbacPrincipal) throws AppSpecificPasswordServiceException;

    ScramPassword getScramPassword(RBACPrincipal user, String passwordId) throws AppSpecificPasswordServiceException;

    AppSpecificPassword updatePassword(RBACPrincipal rbacPrincipal, AppSpecificPassword appSpecificPassword) throws AppSpecificPasswordServiceDatabaseException, AppSpecificPasswordServiceException;

    AppSpecificPassword updatePasswordDescription(RBACPrincipal rbacPrincipal, AppSpecificPassword appSpecificPassword) throws AppSpecificPasswordServiceDatabaseException, AppSpecificPasswordServiceUnknownException;

    void setLastLogin(UUID principalUuid, String appPasswordUuid, LoginMetaData metaData);

}
