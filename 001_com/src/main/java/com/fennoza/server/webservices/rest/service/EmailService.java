/*
 * Sends account e-mails about a user's changed address, changed password or new account, each
 * naming the principal who made the change.
 */
package com.fennoza.server.webservices.rest.service;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

public interface EmailService {

    void sendEmailChanged(RBACPrincipal user, RBACPrincipal changedBy, String oldEmail) throws EmailServiceException;

    void sendChangePasswordEmail(RBACPrincipal user, RBACPrincipal changedBy, String newPassword) throws EmailServiceException;

    void sendNewUser(RBACPrincipal user, RBACPrincipal changedBy, String newPassword) throws EmailServiceException;
}
