/*
 * Reports which users, encoders and cluster servers fall short of the strong-crypto mode this
 * server supports (FIPS, else AES-256), and switches FIPS enforcement on once no encoder or server
 * falls short. Two predicates built in the constructor decide non-compliance; getStatus uses them
 * to list offenders, enforce only to ask whether any exist. Users are reported from recent logins
 * but never block enforcement. Checked failures in either method are logged and returned as an
 * internal server error with code server_error.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.data.model.bean.LoginInfo;
import com.fennoza.server.data.model.dao.AccessLogDAO;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.model.NonFipsUser;
import com.fennoza.server.webservices.rest.model.NonStrongCryptoEntities;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.model.ServerNodeInfo;
import com.fennoza.server.webservices.rest.model.StrongCryptoStatus;
import com.fennoza.server.webservices.rest.service.AuthenticationSchemeService;
import com.fennoza.server.webservices.rest.service.StrongCryptoService;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response.Status;

public class StrongCryptoServiceImpl implements StrongCryptoService {

    private final PrincipalManagementProvider pmp;
    private final ServerSettingDAO serverSettingsDAO;
    private final ClusterServer clusterServer;

    /**
     * When true, servers are judged by FIPS support rather than AES-256 support.
     */
    private final boolean fipsSupported;
    private final boolean aes256Supported;
    private final AuthenticationSchemeService authenticationSchemeService;
    /**
     * Returns true for a non-compliant encoder, so filtering with it keeps the offenders;
     * serverFilter works the same way for servers.
     */
    private final Predicate<RBACPrincipal> encoderFilter;
    private final Predicate<ServerInfo> serverFilter;

    private final AccessLogDAO accessLogDao;

    public StrongCryptoServiceImpl(@Context PrincipalManagementProvider pmp, @Context EncoderSettingsDAO dao,
        @Context ServerSettingDAO serverSettingsDAO, @Context AccessLogDAO accessLogDao,
        @Context ClusterServer clusterServer, @Named("FIPS_SUPPORTED") boolean fipsSupported,
        @Named("AES_256_CAPABLE") boolean aes256Supported,
        @Context AuthenticationSchemeService authenticationSchemeService) {

        this.pmp = pmp;
        this.serverSettingsDAO = serverSettingsDAO;
        this.accessLogDao = accessLogDao;
        this.clusterServer = clusterServer;

        this.fipsSupported = fipsSupported;
        this.aes256Supported = aes256Supported;
        this.authenticationSchemeService = authenticationSchemeService;

        encoderFilter = (RBACPrincipal principal) -> {
            LoginInfo lastLogin;
            // An encoder is compliant only when its last login exists, has metadata, and that
            // metadata is both FIPS-capable and secure; an encoder that never logged in counts as
            // non-compliant.
            if (((lastLogin = accessLogDao.getLastEncoderLogin(principal.getName())) != null) && lastLogin.getMetadata() != null
                && lastLogin.getMetadata().isFipsCapable() && lastLogin.getMetadata().isSecure()) {

                return false;
            }
            return true;
        };

        serverFilter = (ServerInfo info) -> {
            if (fipsSupported) {
                // A null FIPS flag counts as unsupported, so a server that has not reported it is
                // non-compliant.
                if ((info.isFipsSupported() != null) && info.isFipsSupported()) {
                    return false;
                }
                return true;
            }

            // Without FIPS support the AES-256 flag decides; for example a server reporting null
            // or false here is non-compliant.
            if ((info.getAes256Supported() != null) && info.getAes256Supported()) {
                return false;
            }

            return true;
        };
    }

    @Override
    public StrongCryptoStatus getStatus() {
        // With neither mode available there is nothing to enforce, so no entity lists are built
        // and the enforcement flag stays empty.
        if (!fipsSupported && !aes256Supported) {
            return new StrongCryptoStatus(false, false, Optional.empty(), Optional.empty());
        }

        try {
            // Each user keeps only logins from the last 30 days, at most 100 fetched, whose
            // metadata is missing, not FIPS-capable or not secure; users left with none are
            // dropped from the report.
            List<NonFipsUser> nonFipsUsers = pmp.getAllPrincipals(PrincipalType.User).stream()
                .map(principal -> {
                    // limited to 100 records from the last 30 days
                    List<LoginInfo> logins = accessLogDao
                        .getUserLogins(principal.getName(), System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30), 100)
                        .stream()
                        .filter(info -> info.getMetadata() == null || !info.getMetadata().isFipsCapable()
                            || !info.getMetadata().isSecure())
                        .collect(Collectors.toList());
                    return new NonFipsUser(principal, pmp.getPrincipal(principal.getDomain()), logins);
                })
                .filter(user -> user.getBadLogins().isEmpty() ? false : true)
                .collect(Collectors.toList());

            // Each flagged encoder is paired with the principal looked up from its domain.
            List<RBACPrincipalInfo> nonCompliantEncoders = pmp.getAllPrincipals(PrincipalType.Encoder).stream()
                .filter(encoderFilter)
                .map(principal -> new RBACPrincipalInfo(principal, pmp.getPrincipal(principal.getDomain())))
                .collect(Collectors.toList());

            List<ServerNodeInfo> nonCompliantServers = clusterServer.getServers().stream()
                .filter(serverFilter)
                .map(ServerNodeInfo::new)
                .collect(Collectors.toList());

            // Argument order is AES-256 support then FIPS support; the enforcement flag is read
            // and reported only when FIPS is supported.
            return new StrongCryptoStatus(aes256Supported, fipsSupported,
                fipsSupported ? Optional.of(serverSettingsDAO.getFipsEnforce()) : Optional.empty(),
                Optional.of(new NonStrongCryptoEntities(nonFipsUsers, nonCompliantEncoders, nonCompliantServers)));
        } catch (SQLException ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception throw while trying to get FIPS status.", ex);
            // The cause goes only to the system log; the client sees just the generic server_error
            // code.
            throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "server_error");
        }
    }

    @Override
    public void enforce() {
        // Basic auth is disabled before the flag is stored, so a failure while disabling leaves
        // enforcement off and a later call runs every check again.
        try {
            if (!fipsSupported && !aes256Supported) {
                throw RestErrorException.build(Status.NOT_ACCEPTABLE, "unsupported");
            }

            // Already enforced: returns without rechecking components, so a repeated call changes
            // nothing.
            if (serverSettingsDAO.getFipsEnforce()) {
                return;
            }

            // anyMatch stops at the first offender; users are not checked, so only servers and
            // encoders can block enforcement.
            boolean nonCompliantServers = clusterServer.getServers().stream().anyMatch(serverFilter);
            boolean nonCompliantEncoders = pmp.getAllPrincipals(PrincipalType.Encoder).stream().anyMatch(encoderFilter);
            if (nonCompliantEncoders || nonCompliantServers) {
                List<String> reasons = new ArrayList<>();
                if (nonCompliantEncoders) {
                    reasons.add("non_compliant_encoders");
                }
                if (nonCompliantServers) {
                    reasons.add("non_compliant_servers");
                }
                // The 409 names each blocking kind; offending encoders and servers together give
                // reasons non_compliant_encoders then non_compliant_servers.
                throw RestErrorException.build(Status.CONFLICT, "incompatible_components", reasons);
            }

            // Disable basic authentication
            authenticationSchemeService.disableBasicAuth();
            // Set FIPS Enforce flag
            serverSettingsDAO.setFipsEnforce(true);

        } catch (SQLException | GeneralSecurityException | UnsupportedEncodingException ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception throw while trying to enforce FIPS mode.", ex);
            throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "server_error");
        }
    }

}
