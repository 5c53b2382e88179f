/*
 * Builds the built-in system mail templates for the new-user, password-reset and email-changed
 * messages. Each factory method reads an HTML file from the classpath folder "email/" and wraps it
 * in a MultipartMailTemplate. The template gets a fixed id, the "en-UK" language, the system
 * scope, a type and a subject. Two templated parts are added: a plain-text part derived from the
 * HTML, then the HTML itself. The three factories share the two private helpers and differ only in
 * file name, type, subject and id.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.webservices.rest.model.MailTemplatePart;
import com.fennoza.server.webservices.rest.model.MultipartMailTemplate;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import lombok.SneakyThrows;

import net.htmlparser.jericho.Source;

import org.apache.commons.io.IOUtils;
import java.io.IOException;

public class DefaultSystemMailTemplates {
    /**
     * These ids are fixed, so each default template keeps the same id on every run. Each factory
     * method below stamps one of them onto the template it returns.
     */
    public final static UUID SYSTEM_NEW_USER_TEMPLATE = UUID.fromString("36d5cc41-46b3-42b1-909a-0644e2736e93");
    public final static UUID SYSTEM_PASSWORD_RESET_TEMPLATE = UUID.fromString("ab6f6909-525f-44b3-ae74-16df8bb97741");
    public final static UUID SYSTEM_EMAIL_CHANGED_TEMPLATE = UUID.fromString("ff4c83a1-2ccd-4555-8b13-551067455fac");


    /**
     * Parses the HTML with Jericho's Source and takes the string form of PlainTextEmailRenderer.
     * The text part therefore comes from the same HTML as the HTML part, and the two do not need
     * to be kept in step by hand.
     */
    private static String convertToPlaintext(String html) {
        PlainTextEmailRenderer renderer = new PlainTextEmailRenderer(new Source(html));
        return renderer.toString();
    }

    @SneakyThrows
    private static String readEmailTemplate(String template) throws IOException {
        InputStream is = DefaultSystemMailTemplates.class.getClassLoader().getResourceAsStream("email/" + template);
        return IOUtils.toString(is, StandardCharsets.UTF_8);
    }

    /**
     * Builds the default new-user template from "new-user.html" and gives it the
     * SYSTEM_NEW_USER_TEMPLATE id.
     */
    public static MultipartMailTemplate defaultSystemNewUserTemplate() throws IOException {
        String html = readEmailTemplate("new-user.html");

        MultipartMailTemplate mailTemplate = new MultipartMailTemplate();
        mailTemplate.setLanguageCode("en-UK");
        // The scope is the SYSTEM principal's UUID, so the template belongs to the system scope
        // and not to a user's scope.
        mailTemplate.setScope(RBACPrincipal.SYSTEM.getUuid());
        mailTemplate.setType(MultipartMailTemplate.TemplateType.NEW_USER);
        mailTemplate.setSubject("EdgeVis Account - New Account Created");

        mailTemplate.setId(SYSTEM_NEW_USER_TEMPLATE);

        MailTemplatePart textPart = new MailTemplatePart();
        // The text part is declared as US-ASCII, while the HTML part below is declared as utf-8.
        textPart.setEncoding("US-ASCII");
        textPart.setMimeType("text/plain");
        textPart.setTemplated(true);

        textPart.setBody(convertToPlaintext(html));

        MailTemplatePart htmlPart = new MailTemplatePart();
        htmlPart.setEncoding("utf-8");
        htmlPart.setMimeType("text/html");
        htmlPart.setTemplated(true);

        htmlPart.setBody(html);

        // Parts are added in this order: text part first, HTML part second.
        mailTemplate.setParts(new ArrayList<MailTemplatePart>() {{
            add(textPart);
            add(htmlPart);
        }});

        return mailTemplate;
    }

    /**
     * Same build as the new-user template, but with "password-reset.html", the PASSWORD_RESET type
     * and the SYSTEM_PASSWORD_RESET_TEMPLATE id.
     */
    public static MultipartMailTemplate defaultSystemPasswordResetTemplate() throws IOException {
        String html = readEmailTemplate("password-reset.html");

        MultipartMailTemplate mailTemplate = new MultipartMailTemplate();
        mailTemplate.setLanguageCode("en-UK");
        mailTemplate.setScope(RBACPrincipal.SYSTEM.getUuid());
        mailTemplate.setType(MultipartMailTemplate.TemplateType.PASSWORD_RESET);
        mailTemplate.setSubject("EdgeVis Account - Password Reset Request");

        mailTemplate.setId(SYSTEM_PASSWORD_RESET_TEMPLATE);

        MailTemplatePart textPart = new MailTemplatePart();
        textPart.setEncoding("US-ASCII");
        textPart.setMimeType("text/plain");
        textPart.setTemplated(true);

        textPart.setBody(convertToPlaintext(html));

        MailTemplatePart htmlPart = new MailTemplatePart();
        htmlPart.setEncoding("utf-8");
        htmlPart.setMimeType("text/html");
        htmlPart.setTemplated(true);

        htmlPart.setBody(html);

        mailTemplate.setParts(new ArrayList<MailTemplatePart>() {{
            add(textPart);
            add(htmlPart);
        }});

        return mailTemplate;
    }

    /**
     * Same build as the new-user template, but with "email-changed.html", the EMAIL_CHANGED type
     * and the SYSTEM_EMAIL_CHANGED_TEMPLATE id.
     */
    public static MultipartMailTemplate defaultSystemEmailChangedTemplate() throws IOException {
        String html = readEmailTemplate("email-changed.html");

        MultipartMailTemplate mailTemplate = new MultipartMailTemplate();
        mailTemplate.setLanguageCode("en-UK");
        mailTemplate.setScope(RBACPrincipal.SYSTEM.getUuid());
        mailTemplate.setType(MultipartMailTemplate.TemplateType.EMAIL_CHANGED);
        mailTemplate.setSubject("EdgeVis Account - E-mail Address Changed");

        mailTemplate.setId(SYSTEM_EMAIL_CHANGED_TEMPLATE);

        MailTemplatePart textPart = new MailTemplatePart();
        textPart.setEncoding("US-ASCII");
        textPart.setMimeType("text/plain");
        textPart.setTemplated(true);

        textPart.setBody(convertToPlaintext(html));

        MailTemplatePart htmlPart = new MailTemplatePart();
        htmlPart.setEncoding("utf-8");
        htmlPart.setMimeType("text/html");
        htmlPart.setTemplated(true);

        htmlPart.setBody(html);

        mailTemplate.setParts(new ArrayList<MailTemplatePart>() {{
            add(textPart);
            add(htmlPart);
        }});

        return mailTemplate;
    }
}
