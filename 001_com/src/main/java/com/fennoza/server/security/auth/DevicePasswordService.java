package com.fennoza.server.security.auth;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.bean.ScramPassword;
import com.fennoza.server.data.model.dao.TransactionDAO;
import com.fennoza.server.logging.model.beans.LoginMetaData;
import com.fennoza.server.webservices.rest.model.user.DevicePassword;

import java.util.UUID;

/**
 * Device passwords are looked up per user and host id.
 */
public interface DevicePasswordService {

    /**
     * Create a device password.
     * @param principal user
     * @param hostname device hostname
     * @param description an optional device description
     * @return Generated {@link DevicePassword}
     */
    DevicePassword createPassword(RBACPrincipal principal, String hostname, String description) throws DevicePasswordServiceDatabaseException, DevicePasswordServiceException;

    /**
     * Delete the device passwords of a user.
     * @param principal user
     */
    void deletePasswords(RBACPrincipal principal) throws DevicePasswordServiceDatabaseException;
    /**
     * Overload that takes the caller's TransactionDAO, for use inside a wider transaction.
     */
    void deletePasswords(RBACPrincipal principal, TransactionDAO transaction);
   /**
    * Retrieve a device password entry.
    *
    * @param user user
    * @param hostId the host id
    * @param salt the salt for the requested scheme
    * @return the requested device password.
    */
    ScramPassword getScramPassword(RBACPrincipal user, String hostId, String salt) throws DevicePasswordServiceDatabaseException;

    /**
     * Keyed by user id and host id, the same pair used to look up the password.
     */
    void setLastLogin(UUID userId, String hostId, String ip, LoginMetaData metadata);

}
