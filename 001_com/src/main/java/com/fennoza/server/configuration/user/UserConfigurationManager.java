/*
 * Stores, reads, edits and deletes per-user configuration documents of type user_config through
 * configDbClient. The public entry points that take a RestApiCommand only queue work on the
 * executor. The matching do* method checks its parameters and calls a doRest* method. It then maps
 * any WebApplicationException status to an error string and, in a finally block, routes a Response
 * to the reply address. The doRest* methods throw JAX-RS client or server errors, while the
 * low-level helpers turn failures into Optional.empty or false. Edits must present the stored
 * version, and the email and phone setters rebuild one array and save it under the version already
 * stored.
 */
package com.fennoza.server.configuration.user;

import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.client.ConfigDbClient.SaveResult;
import com.digitalbarriers.configdb.model.Document;
import com.digitalbarriers.configdb.model.DocumentInfo;
import com.digitalbarriers.configdb.model.DocumentNotFoundException;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.server.cams.data.CamsPermissions;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.utils.json.OrgJSONUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response.Status;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserConfigurationManager {

	private final ControllerInterface controller;
	private final ExecutorService executor;
	/**
	 * Typed to UserConfiguration, so every document read or saved here carries that content class.
	 */
	private final ConfigDbClient<UserConfiguration> configDbClient;
	/**
	 * Has JsonOrgModule registered so that org.json fields such as the email and phone JSONArrays
	 * can be read from request bodies.
	 */
	private final ObjectMapper mapper;
	private final CamsPermissions camsPermissions;
	private final PrincipalManagementProvider pmp;
	/**
	 * Used as the credential by the asynchronous entry points and by setPrimaryEmail, instead of
	 * anything the caller supplies.
	 */
	private final String systemJwt;

	public UserConfigurationManager(ControllerInterface controller, String configDbUri, String systemJwt,
			ExecutorService executor, CamsPermissions camsPermissions, PrincipalManagementProvider pmp) {
		Slf4jLoggerManager.getSystemLogger().info("UserConfigurationManager constructor");
		this.controller = controller;
		this.configDbClient = new ConfigDbClient<UserConfiguration>(configDbUri, UserConfiguration.class);
		this.executor = executor;
		this.mapper = new ObjectMapper();
		this.mapper.registerModule(new JsonOrgModule());
		this.camsPermissions = camsPermissions;
		this.systemJwt = systemJwt;
		this.pmp = pmp;
	}

	/**
	 * Wraps the content in a user_config document with principalName metadata; a null version is
	 * what doRestCreateUserConfiguration and first-time setters pass for new documents. Any
	 * exception, including one from the save itself, is logged and becomes Optional.empty.
	 */
	public Optional<SaveResult> saveDocument(UserConfiguration userData, String documentId, String version, String jwt) {
		try {
			Document<UserConfiguration> document = new Document<>();
			DocumentInfo documentInfo = new DocumentInfo();
			documentInfo.setDocumentId(documentId);
			documentInfo.setType("user_config");
			document.setDocumentInfo(documentInfo);
			document.setVersion(version);
			JSONObject metaData = new JSONObject();
			metaData.put("principalName", userData.getUser());
			new DocumentInfo();
			document.setMetadata(metaData);
			document.setDocumentContent(userData);
			return saveDocument(document, jwt);
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().error("Error in saveDocument", e);
			return Optional.empty();
		}
	}

	/**
	 * Has no try block, so exceptions from configDbClient.save reach the caller, and a null save
	 * result becomes Optional.empty.
	 */
	public Optional<SaveResult> saveDocument(Document<UserConfiguration> userConfigDocument, String jwt) {
		return Optional.ofNullable(configDbClient.save(userConfigDocument, jwt));
	}

	/**
	 * Reports false only when an exception is thrown; otherwise it returns true without inspecting
	 * the delete outcome.
	 */
	public boolean deleteDocument(String documentId, String jwt) {
		boolean result = true;
		try {
			DocumentInfo deleteInfo = new DocumentInfo();
			deleteInfo.setDocumentId(documentId);
			deleteInfo.setType("user_config");
			configDbClient.delete(deleteInfo, jwt);
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().error("Error in deleteDocument", e);
			result = false;
		}
		return result;
	}

	/**
	 * A missing document is reported as empty without logging, and other failures are logged at
	 * info level and also give empty.
	 */
	public Optional<Document<UserConfiguration>> retrieveDocument(String principalName, String jwt) {
		Optional<Document<UserConfiguration>> ret;
		try {
			DocumentInfo baseInfo = new DocumentInfo();
			baseInfo.setDocumentId(principalName);
			baseInfo.setType("user_config");
			ret = Optional.ofNullable(configDbClient.findDocument(baseInfo, jwt));
		} catch (DocumentNotFoundException e) {
			ret = Optional.empty();
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().info("Error in retrieveDocument", e);
			ret = Optional.empty();
		}
		return ret;
	}

	/**
	 * Same lookup as retrieveDocument, but a missing document is logged as a warning and other
	 * failures as errors.
	 */
	private Optional<Document<UserConfiguration>> getDocumentById(String documentId, String jwt) {
		try {
			DocumentInfo baseInfo = new DocumentInfo();
			baseInfo.setDocumentId(documentId);
			baseInfo.setType("user_config");
			return Optional.ofNullable(configDbClient.findDocument(baseInfo, jwt));
		} catch (DocumentNotFoundException e) {
			Slf4jLoggerManager.getSystemLogger().warn("No user configuration data for {}", documentId);
			return Optional.empty();
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().error("Error in getDocumentById", e);
			return Optional.empty();
		}
	}

	/**
	 * Passes systemJwt into the userName parameter of doGetUserConfigurations and swaps tag and
	 * replyTo into that method's order.
	 */
	public void getUserConfigurations(RestApiCommand command, String tag, String replyTo) {
		executor.execute(() -> {
			doGetUserConfigurations(command, systemJwt, replyTo, tag);
		});
	}

	public void doGetUserConfigurations(RestApiCommand command, String userName, String replyTo, String tag) {
		String error = null;
		try {
			if (command != null && userName != null && replyTo != null) {
				Optional<List<DocumentInfo>> result = getUserConfigurations(userName, tag);

				if (result.isPresent()) {
					command.setContent(result.get());
				} else {
					error = "unknown_error";
					Slf4jLoggerManager.getSystemLogger().error("Error when getting user configurations");
					command.setContent(null);
				}
			} else {
				error = "invalid_parameter";
				command.setContent(null);
			}
		} catch (Exception e) {
			error = "unknown_error";
			Slf4jLoggerManager.getSystemLogger().error("Error when getting user configurations", e);
			command.setContent(null);
		} finally {
			// Running in finally means a reply is routed on every path, including after an
			// exception.
			Response response = new Response(command, error);
			response.setTo(replyTo);
			controller.routeResponse(response);
		}
	}

	/**
	 * Forwards the tag filter as given, and any exception or null listing becomes Optional.empty.
	 */
	public Optional<List<DocumentInfo>> getUserConfigurations(String userName, String tag) {
		try {
			return Optional.ofNullable(configDbClient.listConfigForUser("user_config", userName, tag));
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().error("Error in getUserConfigurations", e);
			return Optional.empty();
		}
	}

	/**
	 * Only 404 and 400 get specific codes. For example, a ClientErrorException(NOT_FOUND) from a
	 * delete becomes "not_found", while 500 and every other status give "unknown_error".
	 */
	private String getTVIErrorByHTTPCode(int code) {
		String tvpwError = "unknown_error";
		if (code == Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
			tvpwError = "unknown_error";
		} else if (code == Status.NOT_FOUND.getStatusCode()) {
			tvpwError = "not_found";
		} else if (code == Status.BAD_REQUEST.getStatusCode()) {
			tvpwError = "invalid_parameter";
		} else {
			tvpwError = "unknown_error";
		}
		return tvpwError;
	}

	/**
	 * The userName argument is not used; systemJwt fills the userName slot and replyTo fills the
	 * slot named tag.
	 */
	public void createUserConfiguration(RestApiCommand command, String userName, String replyTo) {
		executor.execute(() -> {
			doCreateUserConfiguration(command, systemJwt, replyTo);
		});
	}

	/**
	 * Here userName carries the JWT used for the save, and tag is the reply address.
	 */
	private void doCreateUserConfiguration(RestApiCommand command, String userName, String tag) {
		String error = null;
		try {
			if (command != null && userName != null && tag != null) {
				// A body that is not a JSON object throws JSONException, which is reported as
				// "invalid_parameter".
				JSONObject structuredData = new JSONObject(command.getContent());
				SaveResult result = this.doRestCreateUserConfiguration(structuredData, userName);
				command.setContent(result.info);
			} else {
				error = "invalid_parameter";
			}
		} catch (JSONException e) {
			error = "invalid_parameter";
			command.setContent(null);
		} catch (WebApplicationException e) {
			error = getTVIErrorByHTTPCode(e.getResponse().getStatus());
			command.setContent(null);
		} catch (Exception e) {
			error = "unknown_error";
			command.setContent(null);
		} finally {
			Response response = new Response(command, error);
			response.setTo(tag);
			controller.routeResponse(response);
		}
	}

	/**
	 * Builds an empty configuration for the principal and keys the document by the principal's
	 * uuid, using a null version so that a new document is saved.
	 */
	public SaveResult doRestCreateUserConfiguration(RBACPrincipal userPrincipal, String jwt) {
		UserConfiguration userConfig = new UserConfiguration();
		userConfig.setUser(userPrincipal.getName());
		userConfig.setDescription("");
		userConfig.setPhoneData(new JSONArray());
		userConfig.setEmailData(new JSONArray());
		userConfig.setPushData(new JSONArray());
		Optional<SaveResult> save = saveDocument(userConfig, userPrincipal.uuid.toString(), null, jwt);
		return save.orElseThrow(() -> {
			Slf4jLoggerManager.getSystemLogger().error("Error when creating user configuration");
			return new ServerErrorException(Status.INTERNAL_SERVER_ERROR);
		});
	}

	/**
	 * Deserializes the body and resolves its user field to a principal, whose uuid becomes the
	 * document id. An unknown principal raises IllegalArgumentException and ends as 404. Any other
	 * failure, including the 500 thrown for an empty save, is rethrown as a fresh 500.
	 */
	public SaveResult doRestCreateUserConfiguration(JSONObject structuredData, String jwt) {
		try {
			UserConfiguration userConfig = this.mapper.readValue(structuredData.toString(), UserConfiguration.class);
			Optional<SaveResult> save = saveDocument(userConfig, this.pmp
					.getPrincipal(userConfig.getUser()).orElseThrow(() -> new IllegalArgumentException())
					.getUuid().toString(), null, jwt);
			return save.orElseThrow(() -> {
				Slf4jLoggerManager.getSystemLogger().error("Error when creating user configuration");
				return new ServerErrorException(Status.INTERNAL_SERVER_ERROR);
			});

		} catch (IllegalArgumentException e) {
			Slf4jLoggerManager.getSystemLogger()
					.error("Error when creating user configuration. Principal not found", e);
			throw new ClientErrorException(Status.NOT_FOUND);
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().error("Error when creating user configuration", e);
			throw new ServerErrorException(Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * The userName argument is not used; systemJwt is passed as principalName and documentId lands
	 * in the parameter named tag.
	 */
	public void getUserConfiguration(RestApiCommand command, String userName, String replyTo, String documentId) {
		executor.execute(() -> {
			doGetUserConfiguration(command, systemJwt, replyTo, documentId);
		});
	}

	/**
	 * principalName carries the JWT and tag carries the document id. An empty lookup is reported
	 * as "not_found".
	 */
	public void doGetUserConfiguration(RestApiCommand command, String principalName, String replyTo, String tag) {
		String error = null;
		try {
			if (command != null && principalName != null && replyTo != null && tag != null) {
				Optional<Document<UserConfiguration>> configuration = doRestGetUserConfiguration(principalName, tag);
				if (configuration.isPresent()) {
					command.setContent(configuration.get());
				} else {
					error = "not_found";
					command.setContent(null);
				}
			} else {
				error = "invalid_parameter";
			}
		} catch (WebApplicationException e) {
			error = getTVIErrorByHTTPCode(e.getResponse().getStatus());
			command.setContent(null);
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().error("Error when getting user configuration", e);
			error = "unknown_error";
			command.setContent(null);
		} finally {
			Response response = new Response(command, error);
			response.setTo(replyTo);
			controller.routeResponse(response);
		}
	}

	/**
	 * userName is forwarded as the JWT for the lookup, and either argument being null gives empty
	 * without a store call.
	 */
	public Optional<Document<UserConfiguration>> doRestGetUserConfiguration(String userName, String documentId) {
		if (userName != null && documentId != null) {
			return getDocumentById(documentId, userName);
		}
		return Optional.empty();
	}

	/**
	 * Arguments are swapped into getDocumentById's order, so userName again serves as the JWT.
	 */
	public Optional<UserConfiguration> getContentFromDocument(String userName, String documentId) {
		return getDocumentById(documentId, userName).map(d -> d.getDocumentContent());
	}

	/**
	 * The userName argument is not used; systemJwt is passed in its place.
	 */
	public void deleteUserConfiguration(RestApiCommand command, String userName, String replyTo, String documentId) {
		executor.execute(() -> {
			doDeleteUserConfiguration(command, systemJwt, replyTo, documentId);
		});
	}

	/**
	 * Looks the document up first so that a missing id yields 404 rather than a delete error. The
	 * delete then uses the stored document id, and a false return from deleteDocument is raised as
	 * 500.
	 */
	public void doRestDeleteUserConfiguration(String principalName, String documentId) {
		try {
			Optional<Document<UserConfiguration>> config = getDocumentById(documentId, principalName);
			if (config.isPresent()) {
				if (!deleteDocument(config.get().getDocumentInfo().getDocumentId(), principalName)) {
					throw new ServerErrorException(Status.INTERNAL_SERVER_ERROR);
				}
			} else {
				Slf4jLoggerManager.getSystemLogger().error("Error when deleting user configuration");
				throw new ClientErrorException(Status.NOT_FOUND);
			}
		} catch (DocumentNotFoundException e) {
			Slf4jLoggerManager.getSystemLogger().error("Error when deleting user configuration", e);
			throw new ClientErrorException(Status.NOT_FOUND);
		} catch (ClientErrorException e) {
			// Rethrown unchanged so that the generic catch below does not turn the 404 into a 500.
			throw e;
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().error("Error when deleting user configuration", e);
			throw new ServerErrorException(Status.INTERNAL_SERVER_ERROR);
		}
	}

	private void doDeleteUserConfiguration(RestApiCommand command, String userName, String replyTo, String documentId) {
		String error = null;
		try {
			if (command != null && userName != null && replyTo != null && documentId != null) {
				doRestDeleteUserConfiguration(userName, documentId);
			} else {
				error = "invalid_parameter";
				command.setContent(null);
			}
		} catch (WebApplicationException e) {
			error = getTVIErrorByHTTPCode(e.getResponse().getStatus());
			command.setContent(null);
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().error("Error when getting user configuration", e);
			error = "unknown_error";
			command.setContent(null);
		} finally {
			Response response = new Response(command, error);
			response.setTo(replyTo);
			controller.routeResponse(response);
		}
	}

	public void editUserConfiguration(RestApiCommand command, String userName, String replyTo, String documentId,
			String version) {
		executor.execute(() -> {
			doEditUserConfiguration(command, systemJwt, replyTo, documentId, version);
		});
	}

	/**
	 * Optimistic update: the stored version must equal the caller's version. For example, a stored
	 * version of "3" with a request version of "2" falls through to 400, which
	 * doEditUserConfiguration reports as "invalid_parameter". userName is forwarded as the JWT.
	 */
	public Optional<SaveResult> doRestEditUserConfiguration(JSONObject structuredData, String userName,
			String documentId, String version) {
		try {
			if (documentId != null && version != null) {
				UserConfiguration userConfig = this.mapper.readValue(structuredData.toString(),
						UserConfiguration.class);
				Optional<Document<UserConfiguration>> configuration = this.getDocumentById(documentId, userName);
				if (configuration.isPresent() && version.equals(configuration.get().getVersion())) {
					return saveDocument(userConfig, configuration.get().getDocumentInfo().getDocumentId(), version,
							userName);
				}
			}
			// Reached when documentId or version is null, when the document is missing, or when
			// the versions differ.
			throw new ClientErrorException(Status.BAD_REQUEST);
		} catch (ClientErrorException e) {
			throw e;
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().error("Error when editing user configuration", e);
			throw new ServerErrorException(Status.INTERNAL_SERVER_ERROR, e);
		}
	}

	private void doEditUserConfiguration(RestApiCommand command, String userName, String replyTo, String documentId,
			String version) {
		String error = null;
		try {
			// A body that cannot be parsed as JSON is caught below as JSONException and reported
			// as "invalid_parameter".
			if (command != null && userName != null && replyTo != null && documentId != null && version != null) {
				JSONObject structuredData = new JSONObject(command.getContent());
				Optional<SaveResult> result = doRestEditUserConfiguration(structuredData, userName, documentId,
						version);
				if (result.isPresent()) {
					command.setContent(result.get().info);
				} else {
					error = "unknown_error";
					command.setContent(null);
				}
			} else {
				error = "invalid_parameter";
			}
		} catch (JSONException e) {
			error = "invalid_parameter";
			command.setContent(null);
		} catch (WebApplicationException e) {
			error = getTVIErrorByHTTPCode(e.getResponse().getStatus());
			command.setContent(null);
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().error("Error when getting user configuration", e);
			error = "unknown_error";
			command.setContent(null);
		} finally {
			Response response = new Response(command, error);
			response.setTo(replyTo);
			controller.routeResponse(response);
		}
	}

	/**
	 * Removes one pair of enclosing square brackets, if present.
	 */
	public static String stripBrackets(String value) {
		// For example, "[a,b]" becomes "a,b", "[[a]]" loses only the outer pair, and "[]" becomes
		// the empty string, which the setters treat as no entries.
		if (value != null && value.startsWith("[") && value.endsWith("]")) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	/**
	 * Replaces the whole email list, and every new entry gets enabledForAlarms false. Entries are
	 * not trimmed, so "a, b" stores " b" as the second address. The document is fetched twice,
	 * once for content and once for version, and a missing document gives a null version, so the
	 * save creates it.
	 */
	public void setEmailAddresses(String userName, String documentId, String jwt, String emailsInCSV) {
		UserConfiguration topLevelData = prepareUserConfiguration(userName, documentId, jwt);
		String version = prepareVersion(documentId, jwt);
		JSONArray array = new JSONArray();
		topLevelData.setEmailData(array);
		String unStripedData = stripBrackets(emailsInCSV);
		if (unStripedData != null && !unStripedData.equals("")) {
			// split keeps empty middle fields, so "a,,b" stores an empty address, but it drops
			// trailing ones, so "a," yields only "a".
			for (String email : unStripedData.split(",")) {
				JSONObject o = new JSONObject();
				o.put("enabledForAlarms", false);
				o.put("address", email);
				array.put(o);
			}
		}
		// An empty save result surfaces as a 500.
		if (!saveDocument(topLevelData, documentId, version, jwt).isPresent()) {
			throw new ServerErrorException(Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Same flow as setEmailAddresses, but it writes the phone array with a "number" key.
	 */
	public void setPhoneNumbers(String userName, String documentId, String jwt, String phoneNumbersInCSV) {
		UserConfiguration topLevelData = prepareUserConfiguration(userName, documentId, jwt);
		String version = prepareVersion(documentId, jwt);
		JSONArray array = new JSONArray();
		topLevelData.setPhoneData(array);
		String unStripedData = stripBrackets(phoneNumbersInCSV);
		if (unStripedData != null && !unStripedData.equals("")) {
			for (String phone : unStripedData.split(",")) {
				JSONObject o = new JSONObject();
				o.put("enabledForAlarms", false);
				o.put("number", phone);
				array.put(o);
			}
		}
		if (!saveDocument(topLevelData, documentId, version, jwt).isPresent()) {
			throw new ServerErrorException(Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * A missing document gives a fresh configuration carrying only the user name and empty email
	 * and phone arrays.
	 */
	private UserConfiguration prepareUserConfiguration(String userName, String documentId, String jwt) {
		Optional<Document<UserConfiguration>> document = getDocumentById(documentId, jwt);
		if (document.isPresent()) {
			return document.get().getDocumentContent();
		} else {
			UserConfiguration userData = new UserConfiguration();
			userData.setEmailData(new JSONArray());
			userData.setPhoneData(new JSONArray());
			userData.setUser(userName);
			return userData;
		}
	}

	/**
	 * Returns null when no document exists, which makes the later save a create.
	 */
	private String prepareVersion(String documentId, String jwt) {
		Optional<Document<UserConfiguration>> document = getDocumentById(documentId, jwt);
		String version = null;
		if (document.isPresent()) {
			version = document.get().getVersion();
		}
		return version;
	}

	@SneakyThrows
	public void setPrimaryEmail(String userName, String documentId, String primaryEmail) throws UserConfigurationManagerException {
		// Moves the chosen address to the front and drops the previous first entry. For example,
		// [a,b,c] with primary b becomes [a,c], then [c], then [b,c]. With primary a the result
		// stays [a,b,c], and with a null primary the first entry is removed and nothing is added.
		List<String> emailAddresses = getEmailAddressesAsList(documentId, systemJwt);
		boolean alreadyPrimary = emailAddresses.indexOf(primaryEmail) == 0;
		emailAddresses.remove(primaryEmail);
		if (!alreadyPrimary && emailAddresses.size() > 0) {
			emailAddresses.remove(0);
		}
		if (primaryEmail != null) {
			emailAddresses.add(0, primaryEmail);
		}
		try {
			if (false) {
				throw (IOException) null;
			}
			// Save failures from setEmailAddresses arrive as WebApplicationException and are
			// rethrown as UserConfigurationManagerException.
			setEmailAddresses(userName, documentId, systemJwt, String.join(",", emailAddresses));
		} catch (IOException | WebApplicationException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to update email address for user {}", userName, e);
			throw new UserConfigurationManagerException();
		}
	}

	/**
	 * Returns "" when there is no document or no email array.
	 */
	public String getEmailAddresses(String documentId, String jwt) {
		return String.join(",", getEmailAddressesAsList(documentId, jwt));
	}

	public List<String> getEmailAddressesAsList(String documentId) {
		return getEmailAddressesAsList(documentId, systemJwt);
	}

	/**
	 * jwt is passed in getContentFromDocument's userName slot, which forwards it as the lookup
	 * credential. Entries without an address contribute "" via optString.
	 */
	public List<String> getEmailAddressesAsList(String documentId, String jwt) {
		List<String> result = null;
		Optional<UserConfiguration> userConfig = getContentFromDocument(jwt, documentId);
		if (userConfig.isPresent()) {
			JSONArray array = userConfig.get().getEmailData();
			if (array != null) {
				result = OrgJSONUtils.toList(e -> e.optString("address"), array);
			}
		}
		if (result != null) {
			return result;
		} else {
			return new ArrayList<String>();
		}
	}

	/**
	 * Returns "" when there is no document or no phone array, and entries without a number
	 * contribute "".
	 */
	public String getPhoneNumbers(String documentId, String jwt) {
		String result = "";
		Optional<UserConfiguration> userConfig = getContentFromDocument(jwt, documentId);
		if (userConfig.isPresent()) {
			JSONArray array = userConfig.get().getPhoneData();
			if (array != null) {
				result = String.join(",", OrgJSONUtils.toList(e -> e.optString("number"), array));
			}
		}
		return result;
	}

	private Map<String, Object> getClaimsMapForUser(String userName) {
		Map<String, Object> claims = new HashMap<>();
		claims.put("sub", userName);
		return camsPermissions.createCamsPermissions(claims, userName);
	}
}
