/*
 * Runs an unauthenticated, emailed password-reset flow in three calls made in order. A GET finds
 * the user by name or email and mails them a token, choosing a change-password mail when a
 * password is already set and a new-user mail otherwise. A PUT to /exchange passes the user and
 * that token to the service's exchange and returns the result along with the account's password
 * rules. A final PUT validates the token it receives as the second token, sets the new password
 * and then consumes the token. Failures map to short codes such as invalid, expired, used,
 * ambiguous_identifier and exception.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cams.CamsRestClient;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.user.UserConfigurationManager;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.auth.PasswordValidationException;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;
import com.fennoza.server.webservices.rest.filters.NoJWTAuth;
import com.fennoza.server.webservices.rest.model.PasswordReset;
import com.fennoza.server.webservices.rest.model.PasswordResetExchange;
import com.fennoza.server.webservices.rest.model.PasswordResetToken;
import com.fennoza.server.webservices.rest.service.AutomatedPasswordResetService;
import com.fennoza.server.webservices.rest.service.EmailService;
import com.fennoza.server.webservices.rest.service.EmailServiceException;
import com.fennoza.server.webservices.rest.service.MailTemplatesService;
import com.fennoza.server.webservices.rest.service.impl.AutomatedPasswordResetServiceException;
import com.fennoza.server.webservices.rest.service.impl.AutomatedPasswordResetServiceExpiredException;
import com.fennoza.server.webservices.rest.service.impl.AutomatedPasswordResetServiceInvalidException;
import com.fennoza.server.webservices.rest.service.impl.AutomatedPasswordResetServiceUsedException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONObject;
import java.sql.SQLException;

@RequestScoped
public class AutomatedPasswordResetResource {

    private final AutomatedPasswordResetService automatedPasswordResetService;
    private final PrincipalManagementProvider pmp;
    private final ResourceContext resourceContext;
    private final LoginManager loginManager;
    private final PolicyManager policyManager;
    private final MailTemplatesService mailTemplatesService;
    private final CamsRestClient camsRestClient;
    private final UserConfigurationManager userConfigurationManager;
    private final EmailService emailService;

    public AutomatedPasswordResetResource(@Context AutomatedPasswordResetService automatedPasswordResetService,
            @Context PrincipalManagementProvider pmp,
            @Context ResourceContext resourceContext,
            @Context LoginManager loginManager,
            @Context PolicyManager policyManager,
            @Context MailTemplatesService mailTemplatesService,
            @Context CamsRestClient camsRestClient,
            @Context UserConfigurationManager userConfigurationManager,
            @Context EmailService emailService) {
        this.automatedPasswordResetService = automatedPasswordResetService;
        this.pmp = pmp;
        this.resourceContext = resourceContext;
        this.loginManager = loginManager;
        this.policyManager = policyManager;
        this.mailTemplatesService = mailTemplatesService;
        this.camsRestClient = camsRestClient;
        this.userConfigurationManager = userConfigurationManager;
        this.emailService = emailService;
    }

    @NoJWTAuth
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public void getToken(@QueryParam("user") String identifier) {
        if (identifier == null) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "user_required");
        }
        try {
            Optional<RBACPrincipal> principalO = pmp.getPrincipalByNameOrEmail(identifier);

            if (!principalO.isPresent()) {
                Slf4jLoggerManager.getSystemLogger().warn("Received password reset for unknown identifier: {}",
                        identifier);
                // Unknown identifiers are only logged and get the same empty success a known user
                // gets.
                return;
            }

            final RBACPrincipal principal = principalO.get();

            AutomatedPasswordResetService.TokenType tokenType;

            // true maps to INITIAL_PASSWORD_RESET and the change-password mail; false maps to
            // INITIAL_NEW_USER and the new-user mail.
            boolean isInitialPasswordReset = loginManager.isPasswordSet(principal);

            if (isInitialPasswordReset) {
                tokenType = AutomatedPasswordResetService.TokenType.INITIAL_PASSWORD_RESET;
            } else {
                tokenType = AutomatedPasswordResetService.TokenType.INITIAL_NEW_USER;
            }

            // The principal's domain is looked up as another principal and passed to the mail as
            // client; null is passed when none is found.
            RBACPrincipal client = pmp.getPrincipal(principal.getDomain()).orElse(null);

            // The token is created inside the send call, after the email check, so a user without
            // an email gets 400 and no token is issued.
            if (principal.getEmail() != null) {
                if (isInitialPasswordReset) {
                    emailService.sendChangePasswordEmail(principal, client,
                            automatedPasswordResetService.getInitialToken(principal, tokenType));
                } else {
                    emailService.sendNewUser(principal, client,
                            automatedPasswordResetService.getInitialToken(principal, tokenType));
                }

            } else {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "email_not_configured");
            }

        } catch (AutomatedPasswordResetServiceException | EVLoginException | EmailServiceException e) {
            // Service, login and mail failures all become a bare 500 with no logging or detail.
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
        } catch (RBACAmbiguousIdentifierException e) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "ambiguous_identifier");
        }
    }

    @NoJWTAuth
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/exchange")
    public PasswordResetToken exchange(PasswordResetExchange request) {
        try {
            RBACPrincipal principal = pmp.getPrincipalByNameOrEmail(request.getUser()).
                    orElseThrow(() -> RestErrorException.build(Response.Status.BAD_REQUEST, "invalid"));

            // The specific invalid, expired and used exceptions are caught before the general
            // AutomatedPasswordResetServiceException, and each maps to its own 400 code.
            PasswordResetToken response = new PasswordResetToken(automatedPasswordResetService
                    .exchange(principal, request.getToken()));

            JSONObject rules = new JSONObject();
            // TokenResource is obtained through ResourceContext so its own injections are in
            // place. It adds this principal's password rules into the JSONObject passed to it.
            TokenResource tokenResource = resourceContext.getResource(TokenResource.class);
            tokenResource.addPasswordRules(principal, rules);
            response.setPasswordRules(rules);

            return response;
        } catch (AutomatedPasswordResetServiceInvalidException e) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid");
        } catch (AutomatedPasswordResetServiceExpiredException e) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "expired");
        } catch (AutomatedPasswordResetServiceUsedException e) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "used");
        } catch (AutomatedPasswordResetServiceException | EVLoginException e) {
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
        } catch (RBACAmbiguousIdentifierException e) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "ambiguous_identifier");
        }
    }

    @NoJWTAuth
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void reset(PasswordReset request) throws SQLException {
        try {
            RBACPrincipal principal = pmp.getPrincipalByNameOrEmail(request.getUser())
                    .orElseThrow(() -> RestErrorException.build(Response.Status.BAD_REQUEST, "bad_request"));

            // The token state is checked before setPassword, so a token that is not OK never
            // changes the password.
            AutomatedPasswordResetService.TokenState state =
                    automatedPasswordResetService.validateSecondToken(principal, request.getToken());
            if (state != AutomatedPasswordResetService.TokenState.OK) {
                // Any state other than OK, INVALID, EXPIRED or USED falls to default and becomes
                // 500.
                switch (state) {
                case INVALID:
                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid");
                case EXPIRED:
                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "expired");
                case USED:
                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "used");
                default:
                    throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
                }
            } else {
                // The password is set before the token is consumed. If setPassword throws
                // PasswordValidationException, consumption is skipped and this call leaves the
                // token unconsumed.
                loginManager.setPassword(principal, request.getPassword());

                // Consumes the token only after the new password has been stored.
                automatedPasswordResetService.validateAndConsumeSecondToken(principal, request.getToken());
            }
        } catch (AutomatedPasswordResetServiceException | EVLoginException e) {
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
        } catch (PasswordValidationException e) {
            // Validation errors are joined with commas into the message. For example, [too_short,
            // no_digit] gives "too_short,no_digit", and an empty list gives an empty message.
            throw RestErrorException.build(Response.Status.BAD_REQUEST,
                    e.getErrors().stream().reduce((r1, r2) -> r1 + "," + r2).orElse(""));
        } catch (RBACAmbiguousIdentifierException e) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "ambiguous_identifier");
        }
    }

}
