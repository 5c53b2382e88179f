package com.fennoza.server.security.auth;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.bean.ScramPassword;
import com.fennoza.server.data.model.beans.AppSpecificPasswordDetails;
import com.fennoza.server.data.model.dao.AppSpecificPasswordDAO;
import com.fennoza.server.data.model.dao.TransactionDAO;
import com.fennoza.server.logging.model.beans.AppPasswordMetaData;
import com.fennoza.server.logging.model.beans.AppPasswordMetaData.Event;
import com.fennoza.server.logging.model.beans.LoginMetaData;
import com.fennoza.server.webservices.rest.model.user.AppSpecificPassword;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;

/**
 * Implements app-specific passwords on top of AppSpecificPasswordDAO. Each password gets a random
 * six-digit ID that is unique per principal, and parse recognises that same six-digit form when it
 * is appended to a username. Create and renew generate a fresh secret and return it in the result,
 * while listing and description updates return null in that slot. SQL errors are logged and
 * rethrown as the database subclass, and crypto or encoding errors as the generic service
 * exception. Create, renew and delete also write an audit log entry.
 */
public class AppSpecificPasswordServiceImpl implements AppSpecificPasswordService {
    public static final int MAX_APP_ENTRIES = 10;
    private static final int MAX_GEN_RETRIES = 1000;
    private static final int APP_PASSWORD_ID_LENGTH = 6;
    /**
     * These are the ASCII codes of '0' and '9', so generated IDs consist only of decimal digits.
     */
    private static final int ASCII_NUM_LOWER = 48;
    private static final int ASCII_NUM_UPPER = 57;
    private final AppSpecificPasswordDAO appSpecificPasswordDAO;
    private Logger log = Slf4jLoggerManager.getSystemLogger();
    /**
     * The pattern is greedy: the name takes everything up to the last separator (+, :, | or space)
     * that is followed by exactly six digits at the end of the string.
     */
    private Pattern idExtract = Pattern.compile("(.+)(?:[+]|[:]|[|]|[ ])(\\d{6})");

    public AppSpecificPasswordServiceImpl(AppSpecificPasswordDAO appSpecificPasswordDAO) {
        this.appSpecificPasswordDAO = appSpecificPasswordDAO;
    }

    @Override
    public AppSpecificAccount parse(String userName) {
        // extract app specific usernames
        AppSpecificAccount aaccount = new AppSpecificAccount();

        // matches() must cover the whole string. For example, "alice+123456" gives user "alice"
        // and ID "123456", while "alice+12345" and "alice+1234567x" keep the whole string as the
        // username and have no ID.
        Matcher m = idExtract.matcher(userName);
        if (m.matches()) {
            aaccount.setUserName(m.group(1));
            aaccount.setAppId(Optional.of(m.group(2)));
        } else {
            aaccount.setUserName(userName);
            aaccount.setAppId(Optional.empty());
        }
        return aaccount;
    }

    @Override
    @SneakyThrows
    public AppSpecificPassword createPassword(RBACPrincipal user, AppSpecificPassword password) throws AppSpecificPasswordServiceException, AppSpecificPasswordMaxEntriesException, AppSpecificPasswordServiceDatabaseException {
        // The ID is chosen before the entry limit is checked, so a user at the limit still costs
        // ID lookups before being rejected.
        String passwordId = generatePasswordIdForUser(user.getUuid());

        String item = RandomPasswordGenerator.generate();
        try {
            // The limit is checked before anything is written, so a rejected create stores
            // nothing. The MaxEntries exception is not caught below and reaches the caller as it
            // is.
            checkMax(user);
            appSpecificPasswordDAO.setPassword(user.getUuid(), item, passwordId, password.getDescription());
            AuditLog.log(AuditLog.AuditLogType.APP_PASSWORD_EVENT, new AppPasswordMetaData(user, Event.APP_PASSWORD_CREATED));
            // The plaintext secret is handed back only in this result; later listings return null
            // in its place.
            return new AppSpecificPassword(user.getUuid(), passwordId, item, password.getDescription());
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            log.warn("Failed to create app specific password", e);
            throw new AppSpecificPasswordServiceException();
        } catch (SQLException e) {
            log.warn("Failed to create app specific password", e);
            throw new AppSpecificPasswordServiceDatabaseException();
        }
    }

    private void checkMax(RBACPrincipal user) throws AppSpecificPasswordMaxEntriesException, AppSpecificPasswordServiceException {
        // The limit counts all stored entries. With 9 stored, a create succeeds and makes 10; with
        // 10 stored, it throws.
        if (getAppSpecificPasswords(user).size() >= MAX_APP_ENTRIES) {
            throw new AppSpecificPasswordMaxEntriesException();
        }
    }

    @Override
    @SneakyThrows
    public void deleteAppPassword(RBACPrincipal user, String passwordId) throws AppSpecificPasswordServiceDatabaseException {
        try {
            appSpecificPasswordDAO.deleteAppPassword(user.getUuid(), passwordId);
            AuditLog.log(AuditLog.AuditLogType.APP_PASSWORD_EVENT, new AppPasswordMetaData(user, Event.APP_PASSWORD_DELETED));
        } catch (SQLException e) {
            log.warn("Failed to delete app specific password", e);
            throw new AppSpecificPasswordServiceDatabaseException();
        }
    }

    @Override
    @SneakyThrows
    public void deleteAppPasswords(RBACPrincipal user) throws AppSpecificPasswordServiceDatabaseException {
        try {
            appSpecificPasswordDAO.deleteAll(user.getUuid());
            // One DELETED audit event is written whatever the number of passwords removed,
            // including none.
            AuditLog.log(AuditLog.AuditLogType.APP_PASSWORD_EVENT, new AppPasswordMetaData(user, Event.APP_PASSWORD_DELETED));
        } catch (SQLException e) {
            log.warn("Failed to delete app specific password", e);
            throw new AppSpecificPasswordServiceDatabaseException();
        }
    }

    @Override
    public void deleteAppPasswords(RBACPrincipal user, TransactionDAO dao) {
        // SQL handling and auditing are left to the caller that owns the transaction.
        appSpecificPasswordDAO.deleteAll(user.getUuid(), dao);
    }

    @Override
    @SneakyThrows
    public List<AppSpecificPassword> getAppSpecificPasswords(RBACPrincipal rbacPrincipal) throws AppSpecificPasswordServiceException {
        try {
            // The secret field is set to null for each entry, so listings carry the ID,
            // description and last login only.
            return appSpecificPasswordDAO.getAppPasswords(rbacPrincipal.getUuid()).stream()
                    .map(d ->
                            new AppSpecificPassword(d.getId(), d.getPasswordId(), null, d.getDescription(), d.getLastLogin()))
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            log.warn("Failed to retrieve app specific passwords", e);
            throw new AppSpecificPasswordServiceException();
        }
    }

    @Override
    @SneakyThrows
    public ScramPassword getScramPassword(RBACPrincipal user, String appPassId) throws AppSpecificPasswordServiceException {
        try {
            ScramPassword scram = null;
            AppSpecificPasswordDetails d = appSpecificPasswordDAO.getAppPassword(user.getUuid(), appPassId);
            // An unknown ID gives null rather than an exception, so callers must treat null as "no
            // such app password".
            if (d != null) {
                scram = new ScramPassword(d.getId(), d.getServerKey(), d.getClientKey(), d.getSalt(), d.getIterations());
            }
            return scram;
        } catch (SQLException e) {
            log.warn("Failed to retrieve app specific password", e);
            throw new AppSpecificPasswordServiceException();
        }
    }

    @Override
    @SneakyThrows
    public AppSpecificPassword updatePassword(RBACPrincipal rbacPrincipal, AppSpecificPassword appSpecificPassword) throws AppSpecificPasswordServiceUnknownException, AppSpecificPasswordServiceException, AppSpecificPasswordServiceDatabaseException {
        String item = RandomPasswordGenerator.generate();
        try {
            AppSpecificPasswordDetails d = appSpecificPasswordDAO.getAppPassword(rbacPrincipal.getUuid(), appSpecificPassword.getPasswordId());
            if (d != null) {
                // The stored password ID and last-login value are kept; only the secret and
                // description change.
                appSpecificPasswordDAO.updatePassword(rbacPrincipal.getUuid(), item, d.getPasswordId(), appSpecificPassword.getDescription(), d.getLastLogin());
                AuditLog.log(AuditLog.AuditLogType.APP_PASSWORD_EVENT, new AppPasswordMetaData(rbacPrincipal, Event.APP_PASSWORD_RENEWED));
                return new AppSpecificPassword(rbacPrincipal.getUuid(), d.getPasswordId(), item, appSpecificPassword.getDescription(), d.getLastLogin());
            } else {
                // This subclass of the service exception is not caught by the clauses below, so it
                // reaches the caller unchanged.
                throw new AppSpecificPasswordServiceUnknownException();
            }
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            log.warn("Failed to update app specific password", e);
            throw new AppSpecificPasswordServiceException();
        } catch (SQLException e) {
            log.warn("Failed to create app specific password", e);
            throw new AppSpecificPasswordServiceDatabaseException();
        }
    }

    @Override
    @SneakyThrows
    public AppSpecificPassword updatePasswordDescription(RBACPrincipal rbacPrincipal, AppSpecificPassword appSpecificPassword) throws AppSpecificPasswordServiceUnknownException, AppSpecificPasswordServiceDatabaseException {
        try {
            AppSpecificPasswordDetails d = appSpecificPasswordDAO.getAppPassword(rbacPrincipal.getUuid(), appSpecificPassword.getPasswordId());
            if (d != null) {
                appSpecificPasswordDAO.updatePasswordDescription(rbacPrincipal.getUuid(), d.getPasswordId(), appSpecificPassword.getDescription());
                return new AppSpecificPassword(rbacPrincipal.getUuid(), d.getPasswordId(), null, appSpecificPassword.getDescription(), d.getLastLogin());
            } else {
                throw new AppSpecificPasswordServiceUnknownException();
            }
        } catch (SQLException e) {
            log.warn("Failed to create app specific password", e);
            throw new AppSpecificPasswordServiceDatabaseException();
        }
    }

    @Override
    public void setLastLogin(UUID principalUuid, String appPasswordUuid, LoginMetaData metaData) {
        try {
            // A failure here is logged without the exception and swallowed, so recording the last
            // login never fails the login itself.
            appSpecificPasswordDAO.setLastLogin(principalUuid, appPasswordUuid, metaData);
        } catch (SQLException e) {
            //non-fatal
            log.warn("Failed to record last login for {}", principalUuid);
        }
    }

    private String generatePasswordIdForUser(UUID uuid) throws AppSpecificPasswordServiceException {
        // There are 1,000,000 possible six-digit IDs per principal, and each try checks for a
        // collision against that principal's stored IDs. If all 1,000 tries collide, a generic
        // service exception is thrown.
        for (int i = 0; i < MAX_GEN_RETRIES; i++) {
            String candidate = generateRandomPasswordId();
            if (!idExistsForUser(uuid, candidate)) {
                return candidate;
            }
        }
        throw new AppSpecificPasswordServiceException();
    }

    private String generateRandomPasswordId() {
        SecureRandom rnd = new SecureRandom();
        byte[] result = new byte[APP_PASSWORD_ID_LENGTH];
        for (int i = 0; i < APP_PASSWORD_ID_LENGTH; i++) {
            // nextInt(57 + 1 - 48) = nextInt(10) gives 0 to 9, and adding 48 maps it to the byte
            // of an ASCII digit.
            result[i] = (byte) (rnd.nextInt(ASCII_NUM_UPPER + 1 - ASCII_NUM_LOWER) + ASCII_NUM_LOWER);
        }
        return new String(result);
    }

    private boolean idExistsForUser(UUID uuid, String candidate) {
        try {
            return appSpecificPasswordDAO.getAppPassword(uuid, candidate) != null;
        } catch (SQLException e) {
            // A database error counts as "ID taken". While the database keeps failing, every retry
            // is rejected and generation ends with the exception after 1,000 tries.
            return true;
        }
    }
}
