/*
 * Manages external application clients: it creates them with a generated secret and a matching
 * RBAC principal, deletes both, and verifies client ids and secrets. Records are stored through
 * the DAO, while the principal provider keeps a principal whose id is the client UUID. The verify
 * methods parse the client id as a UUID, fetch the record, and check the secret, grant type and
 * scopes against the application's type.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.dao.ExternalApplicationDAO;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACModificationFailureException;
import com.fennoza.server.webservices.rest.model.ExternalApplication;
import com.fennoza.server.webservices.rest.service.ExternalApplicationException;
import com.fennoza.server.webservices.rest.service.ExternalApplicationService;
import com.fennoza.server.webservices.rest.service.ExternalApplicationType;

import java.security.SecureRandom;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;

import static com.fennoza.utils.logger.Slf4jLoggerManager.getSystemLogger;

public class ExternalApplicationServiceImp implements ExternalApplicationService {

    private PrincipalManagementProvider principalManagementProvider;
    private ExternalApplicationDAO dao;
    /**
     * Supplies the value passed to each new ExternalApplication alongside the creator.
     */
    private Supplier<Long> clock;
    /**
     * Alphabet for generated client secrets; characters are picked from it by index.
     */
    private static final String PASSWORD_CHARS = "0123456789" // numbers
            + "abcdefghijklmnopqrstuvwxyz" // lowercase
            + "ABCDEFGHIJKLMONPQRSTUVWXYZ"
            + "$-_.+!*'()," // punctuation
            ;

    public ExternalApplicationServiceImp(PrincipalManagementProvider principalManagementProvider, ExternalApplicationDAO dao,
            Supplier<Long> clock) {
        super();
        this.principalManagementProvider = principalManagementProvider;
        this.dao = dao;
        this.clock = clock;
    }

    @Override
    public boolean verifyClient(String clientId, String clientSecret, String grantType, String scopes) {
        try {
            ExternalApplication app = get(UUID.fromString(clientId));
            if (app == null) {
                return false;
            } else {
                if (StringUtils.isBlank(clientSecret)) {
                    return false;
                }
                if (!app.getType().requiresSecret()) {
                    return false;
                }
                return clientSecret.equals(app.getClientSecret()) && app.getType().isAllowedGrant(grantType)
                        && app.getType().isAllowedScopes(scopes);
            }
        } catch (ExternalApplicationException e) {
            getSystemLogger().warn("Failed to verify client.", e);
            return false;
        }
    }

    @Override
    public boolean verifyClient(String clientId, String grantType, String scopes) {
        try {
            ExternalApplication app = get(UUID.fromString(clientId));
            if (app == null) {
                return false;
            } else {
                if (app.getType().requiresSecret()) {
                    return false;
                }
                return app.getType().isAllowedGrant(grantType) && app.getType().isAllowedScopes(scopes);

            }
        } catch (IllegalArgumentException | ExternalApplicationException e) {
            getSystemLogger().warn("Failed to verify client.", e);
            return false;
        }
    }

    @Override
    public boolean verifyClientCredentials(String clientId, String clientSecret) {
        try {
            ExternalApplication app = get(UUID.fromString(clientId));
            if (app == null) {
                return false;
            } else {
                return clientSecret != null && Objects.equals(app.getClientSecret(), clientSecret);
            }
        } catch (IllegalArgumentException | ExternalApplicationException e) {
            getSystemLogger().warn("Failed to verify client.", e);
            return false;
        }
    }

    /**
     * Add new client/external application
     *
     * @param type What type of application this is.
     * @param name Name of the application
     * @param description Description of the application.
     * @param creator UUID of the creating account
     * @return the created application
     */
    @Override
    @SneakyThrows
    public ExternalApplication create(ExternalApplicationType type, String name, String description, UUID creator) throws ExternalApplicationException {
        if (StringUtils.isBlank(name)) {
            throw new ExternalApplicationException("missing_name");
        }
        if (creator == null) {
            throw new ExternalApplicationException("missing_creator");
        }

        ExternalApplication ret = new ExternalApplication(type, UUID.randomUUID(), name, description, creator,
                clock.get());
        if (type.requiresSecret()) {
            StringBuilder password = new StringBuilder();
            // Builds a 32-character secret from characters chosen by SecureRandom.
            new SecureRandom().ints(32, 0, PASSWORD_CHARS.length() - 1).forEach(c -> password.append(PASSWORD_CHARS.charAt(c)));
            ret.setClientSecret(password.toString());
        }
        // The record is stored before the principal is added; if adding the principal fails, the
        // record is removed again so no application is left without a principal.
        dao.addNewApp(ret);
        try {
            principalManagementProvider.addPrincipal(
                    new RBACPrincipal(ret.getClientId(), ret.getClientId().toString(), PrincipalType.ExternalApplication));
        } catch (RBACModificationFailureException e) {
            dao.remove(ret);
            getSystemLogger().warn("Failed to add principal for external application.", e);
            throw new ExternalApplicationException("server_error");
        }
        return ret;
    }

    @Override
    public ExternalApplication get(UUID key) throws ExternalApplicationException {
        return dao.get(key);
    }

    @Override
    public List<ExternalApplication> list() throws ExternalApplicationException {
        return dao.list();
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions escape without being declared.
     */
    @Override
    @SneakyThrows
    public void delete(UUID clientId) throws ExternalApplicationException {
        // The principal is looked up first, so an unknown id fails with "bad_parameter" before the
        // DAO is touched.
        RBACPrincipal id = principalManagementProvider.getPrincipal(clientId)
                .orElseThrow(() -> new ExternalApplicationException("bad_parameter"));
        try {
            dao.remove(clientId);
            principalManagementProvider.deletePrincipal(id);
        } catch (RBACModificationFailureException e) {
            getSystemLogger().warn("Failed to remove principal for external application.", e);
            throw new ExternalApplicationException("server_error");
        }
    }

}
