/*
 * Keeps mail templates as "mail_template" documents in a config database client, always acting
 * with the fixed system JWT and system principal name rather than a caller's identity.
 * buildDocument writes each template's type, scope and language code as document metadata, and the
 * getTemplates overloads query by those same metadata keys. Reads copy the document's version
 * string, parsed as a UUID, into the template. Saves return a copy carrying the version the store
 * assigned. Store exceptions are logged and rewrapped into the MailTemplateService exception
 * types.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.client.ConfigDbClient.SaveResult;
import com.digitalbarriers.configdb.model.Document;
import com.digitalbarriers.configdb.model.DocumentConflictException;
import com.digitalbarriers.configdb.model.DocumentException;
import com.digitalbarriers.configdb.model.DocumentInfo;
import com.digitalbarriers.configdb.model.DocumentNotFoundException;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.webservices.rest.model.MultipartMailTemplate;
import com.fennoza.server.webservices.rest.model.MultipartMailTemplate.TemplateType;
import com.fennoza.server.webservices.rest.service.MailTemplatesService;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import net.htmlparser.jericho.Source;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class MailTemplatesServiceImpl implements MailTemplatesService {

	private final Logger log = Slf4jLoggerManager.getSystemLogger();

	private final String systemJwt;
	private final RBACPrincipal systemPrincipal;
	private final ConfigDbClient<MultipartMailTemplate> client;

	public MailTemplatesServiceImpl(ConfigDbClient<MultipartMailTemplate> configDbClient, String systemJwt, RBACPrincipal systemPrincipal) {
		this.client = configDbClient;
		this.systemJwt = systemJwt;
		this.systemPrincipal = systemPrincipal;
	}

	@Override
	public List<MultipartMailTemplate> getTemplates(UUID scope) throws MailTemplateServiceException {
		JSONObject filter = new JSONObject();
		// This filters on scope alone, so every type and language in that scope is returned.
		filter.put("mail_template_scope", scope);
		return getTemplates(filter);
	}

	@Override
	public List<MultipartMailTemplate> getTemplates(UUID scope, String languageCode) throws MailTemplateServiceException {
		JSONObject filter = new JSONObject();
		// These filter keys must match the metadata keys that buildDocument writes, or no
		// documents will match.
		filter.put("mail_template_scope", scope.toString());
		filter.put("mail_template_language_code", languageCode);
		return getTemplates(filter);
	}

	@Override
	public List<MultipartMailTemplate> getTemplates(TemplateType type, UUID scope) throws MailTemplateServiceException {
		JSONObject filter = new JSONObject();
		filter.put("mail_template_scope", scope.toString());
		filter.put("mail_template_type", type.name());
		return getTemplates(filter);
	}

	@Override
	public List<MultipartMailTemplate> getTemplates(TemplateType type, UUID scope, String languageCode) throws MailTemplateServiceException {
		JSONObject filter = new JSONObject();
		filter.put("mail_template_scope", scope.toString());
		filter.put("mail_template_language_code", languageCode);
		filter.put("mail_template_type", type.name());
		return getTemplates(filter);
	}


	@SneakyThrows
	private List<MultipartMailTemplate> getTemplates(JSONObject filter) throws MailTemplateServiceException {
		List<MultipartMailTemplate> collect;

		try {
			List<Document<MultipartMailTemplate>> firmwareDescriptions = client.listConfigUsingMetadata("mail_template", filter,
					systemJwt);
			collect = firmwareDescriptions.stream().map( document -> {
				MultipartMailTemplate multipartMailTemplate = document.getDocumentContent();
				multipartMailTemplate.setVersion(UUID.fromString(document.getVersion()));
				return multipartMailTemplate;
			}).collect(Collectors.toList());

			return collect;
		} catch (DocumentException e) {
			log.warn("MailTemplatesService: Exception while retrieving templates", e);
			throw new MailTemplateServiceException(e);
		}
	}



	/**
	 * The lookup needs both the id and the "mail_template" type. The not-found case has its own
	 * catch so callers can tell a missing template apart from other store failures.
	 */
	@Override
	@SneakyThrows
	public MultipartMailTemplate getTemplate(UUID id) throws MailTemplateServiceNotFoundException, MailTemplateServiceException {

		MultipartMailTemplate multipartMailTemplate;

		DocumentInfo documentInfo = new DocumentInfo();
		documentInfo.setDocumentId(id.toString());
		documentInfo.setType("mail_template");

		try {
			Document<MultipartMailTemplate> document = client.findDocument(documentInfo, systemJwt);
			multipartMailTemplate = document.getDocumentContent();
			multipartMailTemplate.setVersion(UUID.fromString(document.getVersion()));
			return multipartMailTemplate;
		} catch (DocumentNotFoundException e) {
			log.warn("MailTemplatesService: Exception while retrieving template - not found {}", id, e);
			throw new MailTemplateServiceNotFoundException(e);
		} catch (DocumentException e) {
			log.warn("MailTemplatesService: Exception while retrieving template {}", id, e);
			throw new MailTemplateServiceException(e);
		}
	}

	@Override
	public MultipartMailTemplate getTemplate(UUID id, String... mimeTypes) throws MailTemplateServiceNotFoundException, MailTemplateServiceException {
		MultipartMailTemplate template = getTemplate(id);
		// Parts are kept only when their MIME type exactly equals one of the given strings. For
		// example, with text/html and text/plain parts and the argument "text/plain", only the
		// plain part survives. Passing no MIME types removes every part. The part list must be
		// mutable for removeIf.
		HashSet<String> hashSet = new HashSet<>(Arrays.asList(mimeTypes));
		template.getParts().removeIf(p-> !hashSet.contains(p.getMimeType()));
		return template;
	}


	@Override
	@SneakyThrows
	public void delete(UUID id) throws MailTemplateServiceException {

		DocumentInfo documentInfo = new DocumentInfo();
		documentInfo.setDocumentId(id.toString());
		documentInfo.setType("mail_template");

		try {
			// The system principal's name is recorded as the acting user, not the caller.
			client.delete(documentInfo, systemPrincipal.getName(), systemJwt);
		} catch (DocumentException e) {
			log.warn("MailTemplatesService: Exception while deleting template {}", id, e);
			throw new MailTemplateServiceException(e);
		}

	}

	@Override
	public MultipartMailTemplate add(MultipartMailTemplate multipartMailTemplate) throws MailTemplateServiceException {
		// A random UUID becomes the new template's id.
		return add(multipartMailTemplate, UUID.randomUUID());
	}

	@Override
	@SneakyThrows
	public MultipartMailTemplate add(MultipartMailTemplate multipartMailTemplate, UUID templateID) throws MailTemplateServiceException {
		// This sets the id on the caller's object. The returned copy also carries the new version,
		// which the caller's object does not get.
		multipartMailTemplate.setId(templateID);
		Document<MultipartMailTemplate> document = buildDocument(multipartMailTemplate, templateID.toString());

		try {
			SaveResult save = client.save(document, systemPrincipal.getName(), systemJwt);
			MultipartMailTemplate toReturn = new MultipartMailTemplate(multipartMailTemplate);
			toReturn.setVersion(UUID.fromString(save.newVersion));
			toReturn.setId(UUID.fromString(save.info.getDocumentId()));
			return toReturn;
		} catch (DocumentException e) {
			log.warn("MailTemplatesService: Exception while adding template", e);
			throw new MailTemplateServiceException(e);
		}
	}

	@Override
	@SneakyThrows
	public MultipartMailTemplate updateMultipartMailTemplate(MultipartMailTemplate multipartMailTemplate) throws MailTemplateServiceNotFoundException, MailTemplateServiceConflictException, MailTemplateServiceException {
		// getId must not be null here, or toString throws a NullPointerException.
		Document<MultipartMailTemplate> updatedDoc = buildDocument(multipartMailTemplate, multipartMailTemplate.getId().toString());

		try {
			// The stored document is fetched first, and only its version and content are replaced
			// before saving. The version comes from the caller's template and is left unset when
			// that template had none, because buildDocument sets it only if present.
			Document<MultipartMailTemplate> actualDoc = client.findDocument(updatedDoc.getDocumentInfo(), systemJwt);
			actualDoc.setVersion(updatedDoc.getVersion());
			actualDoc.setDocumentContent(multipartMailTemplate);
			SaveResult result = client.save(actualDoc, systemPrincipal.getName(), systemJwt);
			MultipartMailTemplate toReturn = new MultipartMailTemplate(multipartMailTemplate);
			toReturn.setVersion(UUID.fromString(result.newVersion));
			return toReturn;
		} catch (DocumentNotFoundException e) {
			log.warn("MailTemplatesService: Exception while retrieving template - not found {}", multipartMailTemplate.getId(), e);
			throw new MailTemplateServiceNotFoundException(e);
		} catch (DocumentConflictException e) {
			throw new MailTemplateServiceConflictException(e);
		} catch (DocumentException e) {
			throw new MailTemplateServiceException(e);
		}
	}

	/**
	 * getType and getScope must not be null; JSONException is rethrown as the unchecked
	 * IllegalArgumentException.
	 */
	private Document<MultipartMailTemplate> buildDocument(MultipartMailTemplate multipartMailTemplate, String id) {
		Document<MultipartMailTemplate> document = new Document<>();
		// Set document info
		DocumentInfo documentInfo = new DocumentInfo();
		documentInfo.setDocumentId(id);
		documentInfo.setType("mail_template");
		document.setDocumentInfo(documentInfo);
		// Add document contents
		document.setDocumentContent(multipartMailTemplate);
		// Add version
		if (multipartMailTemplate.getVersion() != null) {
			document.setVersion(multipartMailTemplate.getVersion().toString());
		}
		// Add metadata
		JSONObject metadata = new JSONObject();
		try {
			metadata.put("mail_template_type", multipartMailTemplate.getType().name());
			metadata.put("mail_template_scope", multipartMailTemplate.getScope().toString());
			metadata.put("mail_template_language_code", multipartMailTemplate.getLanguageCode());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		document.setMetadata(metadata);
		return document;
	}

	@Override
	public String covertToPlainText(String html) {
		// The HTML is parsed with Jericho's Source, and the result is the rendering that
		// PlainTextEmailRenderer produces from it.
		Source source = new Source(html);
		PlainTextEmailRenderer renderer = new PlainTextEmailRenderer(source);
		return renderer.toString();
	}

}
