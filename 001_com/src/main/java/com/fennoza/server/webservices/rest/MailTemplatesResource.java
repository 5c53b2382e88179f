/*
 * Serves REST endpoints for mail templates that belong to one target principal: it can list,
 * fetch, create, update and delete them, send a test email, and return a built-in default. Each
 * handler reads the caller from the SecurityContext and the target from TargetedPrincipals, then
 * requires MANAGE_AUTOMATED_ACCOUNT_MANAGEMENT before it calls MailTemplatesService. A template
 * belongs to the target when its scope equals the target's UUID. get() enforces that match, and
 * delete and test reuse get(), so they inherit both checks. Service exceptions become
 * RestErrorException with a status and a short error key, and successful writes are recorded in
 * the audit log.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.logging.model.beans.MailTemplateChangeMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.webservices.rest.model.MailTemplatePart;
import com.fennoza.server.webservices.rest.model.MailTemplateTestParams;
import com.fennoza.server.webservices.rest.model.MultipartMailTemplate;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.EmailService;
import com.fennoza.server.webservices.rest.service.EmailServiceException;
import com.fennoza.server.webservices.rest.service.MailTemplatesService;
import com.fennoza.server.webservices.rest.service.impl.DefaultSystemMailTemplates;
import com.fennoza.server.webservices.rest.service.impl.MailTemplateServiceConflictException;
import com.fennoza.server.webservices.rest.service.impl.MailTemplateServiceException;
import com.fennoza.server.webservices.rest.service.impl.MailTemplateServiceNotFoundException;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Jersey builds one instance per request, so every injected field below refers to the request
 * being handled.
 */
@RequestScoped
public class MailTemplatesResource {
    private final TargetedPrincipals targetedPrincipals;
    private final SecurityContext securityContext;
    private final AccessControlProvider acp;
    private final MailTemplatesService mailTemplatesService;
    private final EmailService emailService;
    private final HttpServletRequest request;

    public MailTemplatesResource(final @Context MailTemplatesService mailTemplatesService, final @Context TargetedPrincipals targetedPrincipals,
                                 final @Context SecurityContext securityContext, final @Context AccessControlProvider acp,
                                 final @Context EmailService emailService, final @Context HttpServletRequest request) {
        this.mailTemplatesService = mailTemplatesService;
        this.targetedPrincipals = targetedPrincipals;
        this.securityContext = securityContext;
        this.acp = acp;
        this.emailService = emailService;
        this.request = request;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<MultipartMailTemplate> getTemplates(final @QueryParam("type") MultipartMailTemplate.TemplateType type, final @QueryParam("language") String language) {
        final RBACPrincipal userPrinciple = (RBACPrincipal) this.securityContext.getUserPrincipal();
        final RBACPrincipal targetPrincipal = this.targetedPrincipals.getPrimary();

        // Perform Permission Check
        this.permissionCheck(userPrinciple, targetPrincipal);

        try {
            if (type != null && language != null) {
                // Call getTemplates method with type and language
                return this.mailTemplatesService.getTemplates(type, targetPrincipal.getUuid(), language);
            } else if (language != null) {
                // Call getTemplates method with only language
                return this.mailTemplatesService.getTemplates(targetPrincipal.getUuid(), language);
            } else if (type != null) {
                // Call getTemplates method with only type
                return this.mailTemplatesService.getTemplates(type, targetPrincipal.getUuid());
            } else {
                // If both type and language are null
                return this.mailTemplatesService.getTemplates(targetPrincipal.getUuid());
            }
        } catch (MailTemplateServiceException ex) {
            // Any service failure becomes 500 with the key server_error, and the cause is not
            // attached to the response.
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error");
        }
    }

    @GET
    @Path("{templateId}")
    @Produces(MediaType.APPLICATION_JSON)
    public MultipartMailTemplate get(final @PathParam("templateId") UUID uuid) {
        final RBACPrincipal userPrinciple = (RBACPrincipal) this.securityContext.getUserPrincipal();
        final RBACPrincipal targetPrincipal = this.targetedPrincipals.getPrimary();

        // Perform Permission Check
        this.permissionCheck(userPrinciple, targetPrincipal);
        try {
            MultipartMailTemplate template = mailTemplatesService.getTemplate(uuid);
            // A template stored under another scope gets the same 404 invalid_id as a missing one,
            // so the two cases cannot be told apart from outside.
            if (!template.getScope().equals(targetPrincipal.getUuid())) {
                throw RestErrorException.build(Response.Status.NOT_FOUND, "invalid_id");
            }
            return template;
        } catch (MailTemplateServiceNotFoundException ex) {
            throw RestErrorException.build(Response.Status.NOT_FOUND, "invalid_id");
        } catch (MailTemplateServiceException ex) {
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error");
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public MultipartMailTemplate create(final MultipartMailTemplate template) {
        final RBACPrincipal userPrinciple = (RBACPrincipal) this.securityContext.getUserPrincipal();
        final RBACPrincipal targetPrincipal = this.targetedPrincipals.getPrimary();

        // Perform Permission Check
        this.permissionCheck(userPrinciple, targetPrincipal);

        // Validation throws 400 before anything is saved, so a rejected body leaves nothing
        // behind.
        validateNewTemplate(template, targetPrincipal);
        try {
            MultipartMailTemplate savedTemplate = this.mailTemplatesService.add(template);
            // The audit entry is written only after add returns, so a failed save is not logged.
            // The template ID is taken from the returned object rather than the request body.
            AuditLog.log(AuditLog.AuditLogType.MAIL_TEMPLATE_CHANGE, new MailTemplateChangeMetaData("CREATE_TEMPLATE", this.securityContext.getUserPrincipal().getName(), targetPrincipal.getUuid(), savedTemplate.getId(), request));
            return savedTemplate;
        } catch (MailTemplateServiceException ex) {
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error");
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{templateId}")
    public MultipartMailTemplate update(final @PathParam("templateId") UUID uuid, final MultipartMailTemplate template) {
        final RBACPrincipal userPrinciple = (RBACPrincipal) this.securityContext.getUserPrincipal();
        final RBACPrincipal targetPrincipal = this.targetedPrincipals.getPrimary();

        // Perform Permission Check
        this.permissionCheck(userPrinciple, targetPrincipal);

        validateUpdateTemplate(template, targetPrincipal, uuid);

        try {
            MultipartMailTemplate savedTemplate = this.mailTemplatesService.updateMultipartMailTemplate(template);
            AuditLog.log(AuditLog.AuditLogType.MAIL_TEMPLATE_CHANGE, new MailTemplateChangeMetaData("UPDATE_TEMPLATE", this.securityContext.getUserPrincipal().getName(), targetPrincipal.getUuid(), savedTemplate.getId(), request));
            return savedTemplate;
        } catch (MailTemplateServiceNotFoundException ex) {
            // An unknown ID on update is reported as 400, not 404, because the ID came from the
            // client's body.
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_id");
        } catch (MailTemplateServiceConflictException ex) {
            // A conflict from the service is reported as bad_version, so the client knows to
            // refetch and retry.
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "bad_version");
        } catch (MailTemplateServiceException ex) {
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error");
        }
    }

    @DELETE
    @Path("{templateId}")
    public void delete(@PathParam("templateId") UUID id) {
        MultipartMailTemplate template = get(id);
        try {
            this.mailTemplatesService.delete(id);
            AuditLog.log(AuditLog.AuditLogType.MAIL_TEMPLATE_CHANGE, new MailTemplateChangeMetaData("DELETE_TEMPLATE", this.securityContext.getUserPrincipal().getName(), template.getScope(), id, request));
        } catch (MailTemplateServiceException ex) {
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error");
        }
    }

    @POST
    @Path("{templateId}/test")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void test(final @PathParam("templateId") UUID uuid, final MailTemplateTestParams params) {
        // The address is checked before get(), so a blank 'to' returns 400 before any permission
        // or lookup happens.
        if (StringUtils.isBlank(params.getTo())) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_to");
        }
        // Both test principals get new random UUIDs on every call. Only the user principal carries
        // the email address.
        RBACPrincipal testUser = new RBACPrincipal(UUID.randomUUID(), "Test User", PrincipalType.User, RBACPrincipal.SYSTEM_UUID);
        final RBACPrincipal testUserWithEmail = testUser.withEmail(params.getTo());
        final RBACPrincipal testDomain = new RBACPrincipal(UUID.randomUUID(), "Test Domain", PrincipalType.Domain);

        // get() both enforces access and supplies the template type that picks the send method
        // below.
        MultipartMailTemplate template = get(uuid);
        try {
            // Send a test email of the template's type to the given address
            switch (template.getType()) {
                case NEW_USER:
                    this.emailService.sendNewUser(testUserWithEmail, testDomain, "test-token");
                    break;
                case EMAIL_CHANGED:
                    // For EMAIL_CHANGED, the test address is also passed as the changed address.
                    this.emailService.sendEmailChanged(testUserWithEmail, testDomain, testUserWithEmail.getEmail());
                    break;
                case PASSWORD_RESET:
                    this.emailService.sendChangePasswordEmail(testUserWithEmail, testDomain, "test-token");
                    break;
                // Any type without a send method is logged and rejected with 500 unknown_type.
                default:
                    Slf4jLoggerManager.getSystemLogger().error("Unable to send test email for unknown template type {}", template.getType());
                    throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "unknown_type");
            }
        } catch (EmailServiceException ex) {
            // A delivery failure surfaces as 500 email_error, and no detail is passed to the
            // client.
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "email_error");
        }
    }

    @GET
    @Path("default/{type}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public MultipartMailTemplate getDefault(final @PathParam("type") MultipartMailTemplate.TemplateType type) {
        final RBACPrincipal userPrinciple = (RBACPrincipal) this.securityContext.getUserPrincipal();
        final RBACPrincipal targetPrincipal = this.targetedPrincipals.getPrimary();

        // Perform Permission Check
        this.permissionCheck(userPrinciple, targetPrincipal);
        try {
            MultipartMailTemplate template;
            switch (type) {
                case NEW_USER:
                    template = DefaultSystemMailTemplates.defaultSystemNewUserTemplate();
                    break;
                case EMAIL_CHANGED:
                    template = DefaultSystemMailTemplates.defaultSystemEmailChangedTemplate();
                    break;
                case PASSWORD_RESET:
                    template = DefaultSystemMailTemplates.defaultSystemPasswordResetTemplate();
                    break;
                default:
                    Slf4jLoggerManager.getSystemLogger().error("Unknown template type {}", type);
                    throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "unknown_type");
            }

        // Only the HTML parts are returned

            template.getParts().removeIf(x -> {
                if (!"text/html".equals(x.getMimeType())) {
                    return true;
                }

                return false;
            });
            return template;
        } catch (IOException ex) {
            // An IOException from the DefaultSystemMailTemplates call becomes 500, and unlike the
            // other handlers it passes the exception to the error.
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception", ex);
        }
    }

    /**
     * Checks run in a fixed order and the first failure throws 400 with its own key. Because the
     * scope must equal the target's UUID, a template cannot be created inside another principal's
     * scope.
     */
    public static void validateNewTemplate(MultipartMailTemplate template, RBACPrincipal targetPrincipal) {
        if (!targetPrincipal.getUuid().equals(template.getScope())) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_scope");
        }

        if (template.getType() == null) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_type");
        }

        if (template.getLanguageCode() == null) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_Language_code");
        }

        // An empty parts list is rejected as invalid_parts, so every stored template has at least
        // one part.
        if (template.getParts().isEmpty()) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_parts");
        }

        // Each part needs a MIME type, an encoding and a body. The first part missing one of them
        // decides the error key.
        for (MailTemplatePart part : template.getParts()) {
            if (part.getMimeType() == null) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_mime_type");
            }
            if (part.getEncoding() == null) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_encoding");
            }
            if (part.getBody() == null) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_body");
            }
        }
    }

    /**
     * Applies every creation rule, then adds the update rules. The body ID must equal the path ID,
     * and a version must be present.
     */
    public static void validateUpdateTemplate(MultipartMailTemplate template, RBACPrincipal targetPrincipal, UUID uuid) {
        validateNewTemplate(template, targetPrincipal);

        if (template.getId() == null || !template.getId().equals(uuid)) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_id");
        }

        if (template.getVersion() == null) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_version");
        }
    }

    /**
     * Every handler in this class goes through this check. Unlike assertPermissions in the
     * maintenance endpoints, it asks for one fixed permission and reports failure as 403
     * permission_denied.
     */
    private void permissionCheck(RBACPrincipal userPrinciple, RBACPrincipal targetPrincipal) {
        if (!acp.hasAllPermissions(userPrinciple, targetPrincipal, Permission.PermissionType.MANAGE_AUTOMATED_ACCOUNT_MANAGEMENT)) {
            throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_denied");
        }
    }
}
