/*
 * Turns off basic authentication for the server and moves every stored password login that lacks a
 * SCRAM credential over to SCRAM. disableBasicAuth reads the supported scheme list and refuses to
 * leave it empty. It then decrypts each affected password, stores it through ScramPasswordDAO and
 * deletes the old entry. Only after that does it save the reduced scheme list.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.dao.PasswordDAO;
import com.fennoza.server.data.model.dao.ScramPasswordDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.security.auth.AuthScheme;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.service.AuthenticationSchemeService;
import com.fennoza.utils.auth.PasswordUtils;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.io.UnsupportedEncodingException;

public class AuthenticationSchemeServiceImpl implements AuthenticationSchemeService {

    private final ServerSettingDAO serverSettingDAO;
    private final ScramPasswordDAO scramPasswordDAO;
    private final PasswordDAO passwordDAO;
    private final PrincipalManagementProvider pmp;

    public AuthenticationSchemeServiceImpl(
            @Context ServerSettingDAO serverSettingDAO,
            @Context ScramPasswordDAO scramPasswordDAO,
            @Context PasswordDAO passwordDAO,
            @Context PrincipalManagementProvider pmp) {
        this.serverSettingDAO = serverSettingDAO;
        this.scramPasswordDAO = scramPasswordDAO;
        this.passwordDAO = passwordDAO;
        this.pmp = pmp;
    }

    @Override
    public void disableBasicAuth() throws GeneralSecurityException, SQLException, UnsupportedEncodingException {
        List<AuthScheme> supportedAuthSchemes = serverSettingDAO.getSupportedAuthSchemes();

        // List.remove drops the first BASIC entry; if BASIC is absent the list is unchanged and
        // the migration still runs.
        supportedAuthSchemes.remove(AuthScheme.BASIC);

        // Checked before any password is touched, so a refused request leaves stored data as it
        // was.
        if (supportedAuthSchemes.size() == 0) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "disable_last_auth_scheme");
        }

        List<UUID> scramLogins = scramPasswordDAO.getLogins();

        // Login entries with no matching principal are dropped and keep their old password, as do
        // principals that already have a SCRAM credential.
        List<RBACPrincipal> needsSCRAM = passwordDAO.getLogins()
                .stream()
                .map(pmp::getPrincipal)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(p -> {
                    if (!scramLogins.contains(p.getUuid())) {
                        return true;
                    }

                    return false;
                })
                .collect(Collectors.toList());

        for (RBACPrincipal principal : needsSCRAM) {
            String encryptedPassword = passwordDAO.getPassword(principal.getName());

            String decryptedPassword = PasswordUtils.decryptPassword(
                    principal.getName(),
                    encryptedPassword);

            scramPasswordDAO.set(principal.getUuid(), decryptedPassword);
            // Each old password is removed only after its SCRAM entry is written; if a later
            // principal fails, those already moved stay moved while the scheme list still includes
            // BASIC.
            passwordDAO.removePassword(principal.getName());
        }

        serverSettingDAO.setSupportedAuthSchemes(supportedAuthSchemes);
    }
}
