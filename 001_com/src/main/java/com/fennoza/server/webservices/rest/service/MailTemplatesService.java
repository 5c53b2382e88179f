package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.webservices.rest.model.MultipartMailTemplate;

import java.util.List;
import java.util.UUID;

/**
 * Every list lookup needs an owner. The overloads narrow the results by template type, by locale,
 * or by both.
 */
public interface MailTemplatesService {

    List<MultipartMailTemplate> getTemplates(UUID owner);

    List<MultipartMailTemplate> getTemplates(UUID owner, String locale);

    List<MultipartMailTemplate> getTemplates(MultipartMailTemplate.TemplateType type,
                                             UUID owner);

    List<MultipartMailTemplate> getTemplates(MultipartMailTemplate.TemplateType type,
                                             UUID owner,
                                             String locale);

    MultipartMailTemplate getTemplate(UUID id);

    /**
     * locale is varargs, so this overload can also be called with no locale at all.
     */
    MultipartMailTemplate getTemplate(UUID id,
                                      String... locale);

    MultipartMailTemplate add(MultipartMailTemplate template);

    /**
     * The owner goes in as its own argument rather than being read from the template.
     */
    MultipartMailTemplate add(MultipartMailTemplate template, UUID owner);

    MultipartMailTemplate updateMultipartMailTemplate(MultipartMailTemplate mailTemplate);

    void delete(UUID id);

    String covertToPlainText(String htmlContent);

}
