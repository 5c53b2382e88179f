/*
 * Lets an operator reset a user's password or two-factor settings. resetPassword generates a new
 * random 32-character password, stores it through LoginManager and returns it in plain text to the
 * caller. reset2Fa removes the TOTP settings that TfaService holds for a principal. Both methods
 * log their target before acting.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.auth.TfaService;
import com.fennoza.server.webservices.rest.service.AuthService;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.security.SecureRandom;
import java.util.UUID;

import javax.ws.rs.core.Context;

import org.apache.commons.lang.RandomStringUtils;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.TfaServiceException;
import com.fennoza.server.security.auth.PasswordValidationException;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;

public class AuthServiceImpl implements AuthService {
    @Context
    TfaService tfaService;

    @Context
    LoginManager loginManager;

    @Override
    public String resetPassword(String username) throws EVLoginException, PasswordValidationException, RBACAmbiguousIdentifierException {
        Slf4jLoggerManager.getSystemLogger().info(new StringBuilder()
                .append("called resetPassword for: ")
                .append(username)
                .toString());

        // Alphanumeric password from a cryptographically strong source.
        String generatedPassword = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());

        // The password is stored before it is returned, so if setPassword throws, the caller never
        // receives a password that was not saved.
        loginManager.setPassword(username, generatedPassword, false);

        return generatedPassword;
    }

    @Override
    public void reset2Fa(UUID principalUuid) throws TfaServiceException {
        Slf4jLoggerManager.getSystemLogger().info(new StringBuilder()
                .append("called reset2Fa for: ")
                .append(principalUuid)
                .toString());

        tfaService.deleteTotpSettings(principalUuid);
    }
}
