/*
 * Sends account-management emails for a changed address, a password reset or a new user by posting
 * a template and its token values to the messaging server. Each send method starts with
 * refreshServerSettings, so the web address and port fields are current. It then reads a template
 * UUID from the system account-management policy and fetches that template from
 * MailTemplatesService. The template's subject and parts are copied into an EmailMessage, and a
 * map from "$name$" tokens to values is attached. This class never substitutes the tokens itself;
 * it POSTs the message to "/email" through CamsRestClient. Failures are logged and rethrown as
 * EmailServiceException.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.evbasiccrypto.CryptoUtils;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.server.cams.CamsRestClient;
import com.fennoza.server.cams.data.EmailMessage;
import com.fennoza.server.cams.data.EmailPart;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.data.model.dao.EncryptionKeysDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.webservices.rest.model.MultipartMailTemplate;
import com.fennoza.server.webservices.rest.service.EmailService;
import com.fennoza.server.webservices.rest.service.EmailServiceException;
import com.fennoza.server.webservices.rest.service.MailTemplatesService;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.core.Context;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class EmailServiceImpl implements EmailService {

    private MailTemplatesService mailTemplatesService;
    private PolicyManager policyManager;
    private CamsRestClient camsRestClient;
    private ServerSettingDAO serverSettings;
    private EncryptionKeysDAO encryptionKeysDB;

    /**
     * Both fields are set by refreshServerSettings and read by buildBaseURL and addCommonTokens.
     * That refresh must run first in each send, or the links and the address token use stale or
     * null values.
     */
    private String serverWebAddress;
    private Integer serverWebPortInt;

    public EmailServiceImpl(@Context MailTemplatesService mailTemplatesService,
                            @Context PolicyManager policyManager,
                            @Context CamsRestClient camsRestClient,
                            @Context ServerSettingDAO serverSettings,
                            @Context EncryptionKeysDAO encryptionKeysDB) {
        this.mailTemplatesService = mailTemplatesService;
        this.policyManager = policyManager;
        this.camsRestClient = camsRestClient;
        this.serverSettings = serverSettings;
        this.encryptionKeysDB = encryptionKeysDB;
    }

    /** retrieves the web UI address and port from the server settings, falling back
     * to the first configured remote IP and the HTTPS web manager port when they are not set
     *
     */
    private void refreshServerSettings() throws SQLException {
        serverWebAddress = serverSettings.getWebUiAddress();
        if (StringUtils.isBlank(serverWebAddress)) {
            serverWebAddress = Configuration.getProperty("remote_ip").split(",")[0].trim();
        }

        serverWebPortInt = serverSettings.getWebUiPort();
        // A stored port of 0 counts as unset and falls back to the "web_manager_https_port"
        // property, parsed as an int.
        if (serverWebPortInt == 0) {
            serverWebPortInt = Integer.parseInt(Configuration.getProperty("web_manager_https_port"));
        }
    }

    @NotNull
    private String buildBaseURL() {
        StringBuilder builder = new StringBuilder("https://").append(serverWebAddress);

        builder.append(serverWebPortInt == 443 ? "" : String.format(":%d", serverWebPortInt));

        return builder.toString();
    }

    /**
     * Fills the tokens that all three emails share. A null principal or domain gets placeholder
     * text instead of a name.
     */
    private void addCommonTokens(RBACPrincipal principal, RBACPrincipal domainPrincipal, Map<String, String> tokenMap) {
        tokenMap.put("$server_address$", serverWebAddress);
        tokenMap.put("$user_name$", principal != null ? principal.getName() : "no user name");
        tokenMap.put("$server_name$", Configuration.getProperty("server_name"));
        tokenMap.put("$domain$", domainPrincipal != null ? domainPrincipal.getName() : "no domain name");

        try {
            // The fingerprint comes from the stored local public RSA v4 key. If it cannot be
            // produced, the failure is logged and placeholder text goes in, so the email is still
            // sent.
            tokenMap.put("$server_fingerprint$", CryptoUtils.generateKeyFingerprint(encryptionKeysDB.retrieve(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4),
                    EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4));
        } catch (SQLException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to generate server fingerprint for email template.", e);
            tokenMap.put("$server_fingerprint$", "error generating fingerprint");
        }
    }

    /** send email changed notification to a user using template configured
     *
     * @param principal
     * @param domainPrincipal
     * @param oldEmail
     */
    @Override
    @SneakyThrows
    public void sendEmailChanged(RBACPrincipal principal, RBACPrincipal domainPrincipal, String oldEmail) throws EmailServiceException {
        // The recipient list holds the new address, with the old one appended when it differs. New
        // "a@x" and old "b@x" give "a@x,b@x". If both are "a@x" the result is "a@x". A null new
        // address gives just "b@x".
        String toAddresses = "";
        if (principal.getEmail() != null) {
            toAddresses = String.join(",", principal.getEmail());
        }
        if (oldEmail != null && !oldEmail.equals(toAddresses)) {
            toAddresses = toAddresses.isEmpty() ? oldEmail : String.join(",", toAddresses, oldEmail);
        }

        try {
            EmailMessage message;

            refreshServerSettings();

            // The template id is a policy element read for the SYSTEM principal and parsed as a
            // UUID. The chosen template is therefore set system-wide and is not chosen per user.
            MultipartMailTemplate selectedTemplate = mailTemplatesService.getTemplate(
                    UUID.fromString(policyManager.getEffectivePolicyElement(
                            PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY,
                            RBACPrincipal.SYSTEM,"email_changed_template", String.class)));

            message = new EmailMessage();
            message.setToList(toAddresses);
            message.setSubject(selectedTemplate.getSubject());
            // Each template part is wrapped in an EmailPart, and the stream keeps the parts in the
            // template's order.
            message.setParts(selectedTemplate.getParts().stream().map(EmailPart::new).collect(Collectors.toList()));

            Map<String, String> replacements = new HashMap<>();
            addCommonTokens(principal, domainPrincipal, replacements);
            // A null address on either side is sent as placeholder text, so both tokens are always
            // present in the map.
            replacements.put("$new_email$", principal.getEmail() != null ? principal.getEmail() : "no email address");
            replacements.put("$old_email$", oldEmail != null ? oldEmail : "no email address");
            replacements.put("$server_url$", buildBaseURL());

            message.setReplacements(replacements);

            camsRestClient.sendToMessagingServer("POST", "/email", message);

        } catch (MailTemplateServiceException | PolicyManagerException | SQLException e) {
            // Only template, policy and SQL failures are caught here and wrapped; any other
            // exception passes up unwrapped.
            Slf4jLoggerManager.getSystemLogger().warn("Failed to send email chnaged email to user {}.", principal.getName(), e);
            throw new EmailServiceException(e);
        }
    }

    /** send password reset email to a user using template configured
     *
     * @param principal
     * @param token
     */
    @Override
    @SneakyThrows
    public void sendChangePasswordEmail(RBACPrincipal principal, RBACPrincipal domainPrincipal, String token) throws EmailServiceException {
        // do nothing if user doesn't have a email, wont log as this method will be called on every login attempt and will bombard sys. log
        if (principal.getEmail() == null || principal.getEmail().isEmpty()) {
            // Users without an email address are skipped without an error, so callers cannot tell
            // this case apart from a successful send.
            return;
        }

        try {
            EmailMessage message;

            refreshServerSettings();

            MultipartMailTemplate selectedTemplate = mailTemplatesService.getTemplate(
                    UUID.fromString(policyManager.getEffectivePolicyElement(
                            PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY,
                            RBACPrincipal.SYSTEM,"password_reset_template", String.class)));

            message = new EmailMessage();
            message.setToList(principal.getEmail());
            message.setSubject(selectedTemplate.getSubject());
            message.setParts(selectedTemplate.getParts().stream().map(EmailPart::new).collect(Collectors.toList()));

            Map<String, String> replacements = new HashMap<>();
            addCommonTokens(principal, domainPrincipal, replacements);
            replacements.put("$password_reset_token$", token);
            // The policy gives the validity in minutes for this user, and toHours truncates to
            // whole hours. For example, 90 gives "1" and 1440 gives "24".
            replacements.put("$reset_hours$", Long.toString(TimeUnit.MINUTES.toHours(
                    policyManager.getEffectivePolicyElement(
                            PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY,
                            principal, "first_token_validity_period_password_reset", Long.class))));
            // The link is the base URL plus "/#/reseturl?user=<name>&token=<token>". The name is
            // URL-encoded as UTF-8, so "j doe" becomes "j+doe"; the token is inserted as given.
            replacements.put("$server_url$", String.format("%s/#/reseturl?user=%s&token=%s",
                    buildBaseURL(),
                    URLEncoder.encode(principal.getName(), StandardCharsets.UTF_8.name()),
                    token));

            message.setReplacements(replacements);

            camsRestClient.sendToMessagingServer("POST", "/email", message);

        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception while trying to send password reset email", e);
            throw new EmailServiceException(e);
        }
    }

    /** send new login to a new user using template configured
     *
     * @param principal
     * @param token
     */
    @Override
    @SneakyThrows
    public void sendNewUser(RBACPrincipal principal, RBACPrincipal domainPrincipal, String token) throws EmailServiceException {
        // There is no check for a missing address here, unlike the password-reset path; getEmail()
        // goes straight into the recipient list.
        try {

            refreshServerSettings();

            MultipartMailTemplate selectedTemplate = mailTemplatesService.getTemplate(
                    UUID.fromString(policyManager.getEffectivePolicyElement(
                            PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY,
                            RBACPrincipal.SYSTEM,"new_user_template", String.class)));

            EmailMessage message = new EmailMessage();
            message.setToList(principal.getEmail());
            message.setSubject(selectedTemplate.getSubject());
            message.setParts(selectedTemplate.getParts().stream().map(EmailPart::new).collect(Collectors.toList()));

            Map<String, String> replacements = new HashMap<>();
            addCommonTokens(principal, domainPrincipal, replacements);
            replacements.put("$token$", token);
            // The validity uses the "first_token_validity_period" element, which is separate from
            // the password-reset element. It is likewise read for the user and truncated from
            // minutes to whole hours.
            replacements.put("$reset_hours$", Long.toString(TimeUnit.MINUTES.toHours(policyManager.getEffectivePolicyElement(
                    PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY,
                            principal,
                    "first_token_validity_period", Long.class))));
            // Same link form as the password reset, but on the "/#/newuser" route, and the token
            // goes in under the "$token$" key.
            replacements.put("$server_url$", String.format("%s/#/newuser?user=%s&token=%s",
                    buildBaseURL(),
                    URLEncoder.encode(principal.getName(), StandardCharsets.UTF_8.name()),
                    token));
            message.setReplacements(replacements);

            camsRestClient.sendToMessagingServer("POST", "/email", message);

        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().error("Failed to send password reset email for new user", e);
            throw new EmailServiceException(e);
        }
    }
}
