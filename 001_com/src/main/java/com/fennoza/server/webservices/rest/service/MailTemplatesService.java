/*
 * Stores and looks up multipart mail templates by owner, type, locale or ID, and converts HTML
 * content to plain text; failures surface as MailTemplateServiceException.
 */
package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.webservices.rest.model.MultipartMailTemplate;

import java.util.List;
import java.util.UUID;
import com.fennoza.server.webservices.rest.service.impl.MailTemplateServiceException;
import com.fennoza.server.webservices.rest.service.impl.MailTemplateServiceNotFoundException;

public interface MailTemplatesService {

    List<MultipartMailTemplate> getTemplates(UUID owner) throws MailTemplateServiceException;

    /**
     * These overloads narrow the owner's list by locale, by template type, or by both.
     */
    List<MultipartMailTemplate> getTemplates(UUID owner, String locale) throws MailTemplateServiceException;

    List<MultipartMailTemplate> getTemplates(MultipartMailTemplate.TemplateType type,
                                             UUID owner) throws MailTemplateServiceException;

    List<MultipartMailTemplate> getTemplates(MultipartMailTemplate.TemplateType type,
                                             UUID owner,
                                             String locale) throws MailTemplateServiceException;

    MultipartMailTemplate getTemplate(UUID id) throws MailTemplateServiceException;

    /**
     * Unlike the single-argument lookup, this one declares a separate not-found exception and
     * accepts any number of locales, including none.
     */
    MultipartMailTemplate getTemplate(UUID id,
                                      String... locale) throws MailTemplateServiceNotFoundException, MailTemplateServiceException;

    MultipartMailTemplate add(MultipartMailTemplate template) throws MailTemplateServiceException;

    /**
     * Adds with an explicit owner; the other add takes only the template.
     */
    MultipartMailTemplate add(MultipartMailTemplate template, UUID owner) throws MailTemplateServiceException;

    MultipartMailTemplate updateMultipartMailTemplate(MultipartMailTemplate mailTemplate) throws MailTemplateServiceException;

    void delete(UUID id) throws MailTemplateServiceException;

    String covertToPlainText(String htmlContent);

}
