/*
 * Reads and updates the system-wide automated account-management email settings, which live in two
 * places. Scalar settings are elements of the SYSTEM-scoped policy of type
 * SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, and the three mail templates are held by the
 * mail template service under ids read from that policy. The PUT handler validates the whole
 * request first: mail must be configured before the feature is enabled, and each supplied template
 * is reduced to its HTML part plus a generated plain-text part. It then writes only the non-null
 * policy fields into the active policy, creating and activating one if none is active, and updates
 * the templates after that. GET reads every value through the effective policy, and both handlers
 * turn policy and template service failures into a 500 "server_error".
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyElement;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.AccountManagementEmails;
import com.fennoza.server.webservices.rest.model.MailTemplatePart;
import com.fennoza.server.webservices.rest.model.MultipartMailTemplate;
import com.fennoza.server.webservices.rest.model.policies.ScopeInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.MailTemplatesService;
import com.fennoza.server.webservices.rest.service.impl.MailTemplateServiceException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.slf4j.Logger;
import com.fennoza.server.configuration.policy.exception.PolicyManagerStorageException;

@RequestScoped
public class AccountManagementEmailResource
{
  /**
   * Stores the three templates, and also converts HTML to the plain text used for the generated
   * text part.
   */
  private final MailTemplatesService mailTemplatesService;
  /**
   * Holds the policy with the enabled flag, token periods, renew thresholds and template ids.
   */
  private final PolicyManager policyManager;
  private static final Logger logger = Slf4jLoggerManager.getSystemLogger();
  /**
   * Consulted only to check that outgoing mail is configured before the feature is enabled.
   */
  private final ServerSettingDAO serverSettingDAO;

  public AccountManagementEmailResource(@Context MailTemplatesService mailTemplatesService, @Context PolicyManager policyManager,
                                        @Context ServerSettingDAO serverSettingDAO)
  {
    this.mailTemplatesService = mailTemplatesService;
    this.policyManager = policyManager;
    this.serverSettingDAO = serverSettingDAO;
  }

  /**
   * Applies a partial update in which null fields are left unchanged. The returned object carries
   * only the fields that were written, so an omitted field comes back null rather than with its
   * stored value. Validation runs before any write, so a rejected template or disabled mail ends
   * the request with nothing changed. The policy update is issued before the template updates run.
   */
  @PUT @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
  @RequiresPermission(
          value = Permission.PermissionType.MANAGE_AUTOMATED_ACCOUNT_MANAGEMENT,
          targetType = TargetedPrincipals.TargetType.SYSTEM)
  public AccountManagementEmails set(AccountManagementEmails accountManagementEmails)
  {
    // Also rewrites the supplied templates' parts in place, so the templates stored below are the
    // converted ones.
    validate(accountManagementEmails);
    try
    {
      AccountManagementEmails result = new AccountManagementEmails();
      // Skips fetching or creating the policy when no policy field is set, for example a body
      // carrying only a new-user template.
      if (policyElementsPresent(accountManagementEmails))
      {

        Policy policy = getOrCreateAndActivatePolicy();

        if (accountManagementEmails.isEnabled() != null)
        {
          // Each element is looked up by key and changed in place on the fetched policy. These
          // keys match the keys get() reads back.
          PolicyElement enabledSetting = policy.getElements().get("enabled");
          enabledSetting.setValue(accountManagementEmails.isEnabled());
          result.setEnabled(accountManagementEmails.isEnabled());
        }

        if (accountManagementEmails.getFirstTokenValidityPeriodNewUser() != null)
        {
          // The new-user validity period uses the unsuffixed key, while the password-reset period
          // uses the _password_reset suffix.
          PolicyElement firstTokenValidityPeriod = policy.getElements().get("first_token_validity_period");
          firstTokenValidityPeriod.setValue(accountManagementEmails.getFirstTokenValidityPeriodNewUser());
          result.setFirstTokenValidityPeriodNewUser(accountManagementEmails.getFirstTokenValidityPeriodNewUser());
        }

        if (accountManagementEmails.getFirstTokenValidityPeriodPasswordReset() != null)
        {
          PolicyElement firstTokenValidityPeriod = policy.getElements().get("first_token_validity_period_password_reset");
          firstTokenValidityPeriod.setValue(accountManagementEmails.getFirstTokenValidityPeriodPasswordReset());
          result.setFirstTokenValidityPeriodPasswordReset(accountManagementEmails.getFirstTokenValidityPeriodPasswordReset());
        }

        if (accountManagementEmails.getSecondTokenValidityPeriod() != null)
        {
          PolicyElement secondTokenValidityPeriod = policy.getElements().get("second_token_validity_period");
          secondTokenValidityPeriod.setValue(accountManagementEmails.getSecondTokenValidityPeriod());
          result.setSecondTokenValidityPeriod(accountManagementEmails.getSecondTokenValidityPeriod());
        }

        if (accountManagementEmails.getFirstTokenRenewThresholdNewUser() != null)
        {
          // Follows the same naming as the validity periods: the new-user threshold is stored
          // under the unsuffixed key.
          PolicyElement firstTokenRenewThreshold = policy.getElements().get("first_token_renew_threshold");
          firstTokenRenewThreshold.setValue(accountManagementEmails.getFirstTokenRenewThresholdNewUser());
          result.setFirstTokenRenewThresholdNewUser(accountManagementEmails.getFirstTokenRenewThresholdNewUser());
        }

        if (accountManagementEmails.getFirstTokenRenewThresholdPasswordReset() != null)
        {
          PolicyElement firstTokenRenewThreshold = policy.getElements().get("first_token_renew_threshold_password_reset");
          firstTokenRenewThreshold.setValue(accountManagementEmails.getFirstTokenRenewThresholdPasswordReset());
          result.setFirstTokenRenewThresholdPasswordReset(accountManagementEmails.getFirstTokenRenewThresholdPasswordReset());
        }

        // Persists all the element changes made above in a single call.
        policyManager.updatePolicy(policy);
      }

      // Each template reaching here has already been converted and checked by validate(). The
      // result holds what the service returns from the update.
      if (accountManagementEmails.getNewUserTemplate() != null)
        result.setNewUserTemplate(mailTemplatesService
                .updateMultipartMailTemplate(accountManagementEmails.getNewUserTemplate()));

      if (accountManagementEmails.getPasswordResetTemplate() != null)
        result.setPasswordResetTemplate(mailTemplatesService
                .updateMultipartMailTemplate(accountManagementEmails.getPasswordResetTemplate()));

      if (accountManagementEmails.getEmailChangedTemplate() != null)
        result.setEmailChangedTemplate(mailTemplatesService
                .updateMultipartMailTemplate(accountManagementEmails.getEmailChangedTemplate()));

      return result;
    }
    catch (MailTemplateServiceException | PolicyManagerException e)
    {
      // Template and policy failures both become a 500 with code "server_error", with the cause
      // attached.
      throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error", e);
    }
  }

  /**
   * True when at least one of the six policy-backed fields is non-null. Templates are not counted
   * because the mail template service stores them.
   */
  private boolean policyElementsPresent(AccountManagementEmails accountManagementEmails)
  {
    return (accountManagementEmails.isEnabled() != null || accountManagementEmails.getFirstTokenValidityPeriodNewUser() != null
        || accountManagementEmails.getFirstTokenValidityPeriodPasswordReset() != null
        || accountManagementEmails.getSecondTokenValidityPeriod() != null
        || accountManagementEmails.getFirstTokenRenewThresholdNewUser() != null
        || accountManagementEmails.getFirstTokenRenewThresholdPasswordReset() != null);
  }

  /**
   * Returns the active SYSTEM-scoped policy of this type when there is one. Otherwise it adds a
   * policy scoped to the SYSTEM principal, with the default policy's elements, activates it and
   * returns it. set() then edits the returned object and saves it.
   */
  private Policy getOrCreateAndActivatePolicy() throws PolicyManagerStorageException
  {
    Optional<Policy> optionalPolicy = policyManager.getActivePolicy(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY,
                                                                    RBACPrincipal.SYSTEM.getUuid());

    Policy policy;
    if (optionalPolicy.isPresent())
    {
      policy = optionalPolicy.get();
    }
    else
    {
      // A new policy starts with the elements of the type's default policy.
      policy = new Policy();
      policy.setType(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY);

      ScopeInfo scopeInfo = new ScopeInfo();
      scopeInfo.setId(RBACPrincipal.SYSTEM.getUuid());
      scopeInfo.setName(RBACPrincipal.SYSTEM.getName());
      scopeInfo.setType(RBACPrincipal.SYSTEM.getType());

      policy.setScope(scopeInfo);

      policy.setName("Automated account management email policy");
      policy.setDescription("System generated");

      policy.setElements(policyManager.getDefaultPolicy(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY).getElements());
      // From here on the code uses the object returned by addPolicy, because activation needs its
      // id and scope.
      Policy activatedPolicy = policyManager.addPolicy(policy);

      policyManager.activatePolicy(activatedPolicy.getType(), activatedPolicy.getId(),
                                   activatedPolicy.getScope().getId());
      policy = activatedPolicy;
    }
    return policy;
  }

  /**
   * Reads every value through getEffectivePolicyElement for the SYSTEM principal, so this handler
   * never creates or activates a policy. Each template is fetched with the "text/html" argument.
   */
  @GET @Produces(MediaType.APPLICATION_JSON)
  @RequiresPermission(
          value = Permission.PermissionType.MANAGE_AUTOMATED_ACCOUNT_MANAGEMENT,
          targetType = TargetedPrincipals.TargetType.SYSTEM)
  public AccountManagementEmails get()
  {
    AccountManagementEmails accountManagementEmails = new AccountManagementEmails();
    try
    {
      Boolean enabled = policyManager.getEffectivePolicyElement(
              PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, RBACPrincipal.SYSTEM, "enabled", Boolean.class);

      accountManagementEmails.setEnabled(enabled);

      // The template id is held in the policy as a string and parsed to a UUID before the lookup.
      UUID newUserTemplateId = UUID.fromString(
              policyManager.getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY,
                                                      RBACPrincipal.SYSTEM, "new_user_template", String.class));

      accountManagementEmails.setNewUserTemplate(mailTemplatesService.getTemplate(newUserTemplateId, "text/html"));

      UUID passwordResetTemplateId = UUID.fromString(
              policyManager.getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY,
                                                      RBACPrincipal.SYSTEM, "password_reset_template", String.class));

      accountManagementEmails.setPasswordResetTemplate(mailTemplatesService.getTemplate(passwordResetTemplateId, "text/html"));

      UUID emailChangedTemplateId = UUID.fromString(
              policyManager.getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY,
                                                      RBACPrincipal.SYSTEM, "email_changed_template", String.class));

      accountManagementEmails.setEmailChangedTemplate(mailTemplatesService.getTemplate(emailChangedTemplateId, "text/html"));

      // Each of the five Long settings below is read from the same key that set() writes it to.
      Long firstTokenValidityPeriod = policyManager.getEffectivePolicyElement(
              PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, RBACPrincipal.SYSTEM, "first_token_validity_period", Long.class);

      accountManagementEmails.setFirstTokenValidityPeriodNewUser(firstTokenValidityPeriod);

      Long firstTokenValidityPeriodPasswordReset = policyManager.getEffectivePolicyElement(
              PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, RBACPrincipal.SYSTEM, "first_token_validity_period_password_reset", Long.class);

      accountManagementEmails.setFirstTokenValidityPeriodPasswordReset(firstTokenValidityPeriodPasswordReset);

      Long secondToken = policyManager.getEffectivePolicyElement(
              PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, RBACPrincipal.SYSTEM, "second_token_validity_period", Long.class);

      accountManagementEmails.setSecondTokenValidityPeriod(secondToken);

      Long firstTokenRenewThreshold = policyManager.getEffectivePolicyElement(
              PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, RBACPrincipal.SYSTEM, "first_token_renew_threshold", Long.class);

      accountManagementEmails.setFirstTokenRenewThresholdNewUser(firstTokenRenewThreshold);

      Long firstTokenRenewThresholdPasswordReset = policyManager.getEffectivePolicyElement(
              PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, RBACPrincipal.SYSTEM, "first_token_renew_threshold_password_reset", Long.class);

      accountManagementEmails.setFirstTokenRenewThresholdPasswordReset(
              firstTokenRenewThresholdPasswordReset);

    }
    catch (MailTemplateServiceException | PolicyManagerException e)
    {
      throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error", e);
    }

    return accountManagementEmails;
  }

  /**
   * Rejects the request with 400 "email_not_enabled" only when it explicitly sets enabled to true
   * while the server mail configuration is off; a false or absent flag skips that check. The
   * template ids are read even when no template is supplied, so a policy lookup failure gives a
   * 500 even for a request that only changes settings. That error carries no cause, which is
   * instead logged.
   */
  private void validate(AccountManagementEmails accountManagementEmails)
  {
    if (accountManagementEmails.isEnabled() != null && accountManagementEmails.isEnabled())
    {
      if (!serverSettingDAO.getMailConfig().isEnabled())
      {
        throw RestErrorException.build(Response.Status.BAD_REQUEST, "email_not_enabled");
      }
    }

    try
    {
      // These ids name the stored templates that each submitted template is validated against.
      UUID newUserTemplateId = UUID.fromString(
              policyManager.getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY,
                                                      RBACPrincipal.SYSTEM, "new_user_template", String.class));

      UUID passwordResetTemplateId = UUID.fromString(
              policyManager.getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY,
                                                      RBACPrincipal.SYSTEM, "password_reset_template", String.class));

      UUID emailChangedTemplateId = UUID.fromString(
              policyManager.getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY,
                                                      RBACPrincipal.SYSTEM, "email_changed_template", String.class));

      if (accountManagementEmails.getNewUserTemplate() != null)
        convertAndValidate(accountManagementEmails.getNewUserTemplate(), newUserTemplateId);

      if (accountManagementEmails.getPasswordResetTemplate() != null)
        convertAndValidate(accountManagementEmails.getPasswordResetTemplate(), passwordResetTemplateId);

      if (accountManagementEmails.getEmailChangedTemplate() != null)
        convertAndValidate(accountManagementEmails.getEmailChangedTemplate(), emailChangedTemplateId);

    }
    catch (PolicyManagerException e)
    {
      logger.warn("Exception while trying to validate email templates", e);
      throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error");
    }
  }

  /**
   * Changes the submitted template in place. It keeps exactly one text/html part, builds a
   * templated US-ASCII text/plain part from it through the service, sets the parts to [plain,
   * html], and then runs the shared validation against the stored template id. For example,
   * [text/plain, text/html] becomes [generated text/plain, text/html], while [text/html,
   * text/html] or a template with no HTML part fails with 400 "no_html_body".
   */
  private void convertAndValidate(MultipartMailTemplate multipartMailTemplate, UUID templateId)
  {
    // remove all parts but the html, we are forcing the document parts to be generated from the HTML part
    multipartMailTemplate.getParts().removeIf(part -> !StringUtils.equals(part.getMimeType(), "text/html"));

    // Rejects zero HTML parts as well as more than one. StringUtils.equals is null-safe, so a part
    // with a null mime type is simply removed.
    if (multipartMailTemplate.getParts().size() != 1)
    {
      throw RestErrorException.build(Response.Status.BAD_REQUEST, "no_html_body");
    }

    MailTemplatePart htmlPart = multipartMailTemplate.getParts().get(0);
    MailTemplatePart plainTextPart = new MailTemplatePart();
    plainTextPart.setTemplated(true);
    plainTextPart.setEncoding("US-ASCII");
    plainTextPart.setMimeType("text/plain");
    String plainTextBody = mailTemplatesService.covertToPlainText(htmlPart.getBody());
    plainTextPart.setBody(plainTextBody);

    // Puts the generated plain-text part first and the HTML part second.
    multipartMailTemplate.setParts(Arrays.asList(plainTextPart, htmlPart));

    // Hands validation to MailTemplatesResource with the SYSTEM principal and the stored id, and
    // it runs before set() writes anything.
    MailTemplatesResource.validateUpdateTemplate(multipartMailTemplate,
                                                 com.fennoza.protocol.security.access_control.rbac.RBACPrincipal.SYSTEM,
                                                 templateId);

  }
}
