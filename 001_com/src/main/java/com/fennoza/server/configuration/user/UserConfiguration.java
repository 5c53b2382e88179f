/*
 * Holds a user name, a description and three org.json arrays of phone, email and push data. It
 * exposes them as Jackson bean properties. Equality and hashing compare the arrays by content.
 * toJSONObject serializes the bean through Jackson into an org.json object.
 */
package com.fennoza.server.configuration.user;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserConfiguration {

	private String user;
	private String description;
	/**
	 * The arrays start empty rather than null. A fresh instance therefore serializes them as []
	 * and takes the non-null branches in equals and hashCode.
	 */
	private JSONArray phoneData = new JSONArray();
	private JSONArray emailData = new JSONArray();
	private JSONArray pushData = new JSONArray();

	/**
	 * NON_NULL leaves this property out of Jackson output when it is null; the same holds for each
	 * annotated getter below.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public JSONArray getPhoneData() {
		return phoneData;
	}

	public void setPhoneData(JSONArray phoneData) {
		this.phoneData = phoneData;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	public JSONArray getEmailData() {
		return emailData;
	}

	public void setEmailData(JSONArray emailData) {
		this.emailData = emailData;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	public JSONArray getPushData() {
		return pushData;
	}

	public void setPushData(JSONArray pushData) {
		this.pushData = pushData;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UserConfiguration that = (UserConfiguration) o;

		if (user != null ? !user.equals(that.user) : that.user != null) return false;
		if (description != null ? !description.equals(that.description) : that.description != null)
			return false;
		// Arrays are compared through toList, so two distinct arrays holding equal elements count
		// as equal. A null array matches only another null one.
		if (phoneData != null ? that.phoneData == null || !phoneData.toList().equals(that.phoneData.toList()) : that.phoneData != null)
			return false;
		if (emailData != null ? that.emailData == null || !emailData.toList().equals(that.emailData.toList()) : that.emailData != null)
			return false;
		return pushData != null ? that.pushData != null && pushData.toList().equals(that.pushData.toList()) : that.pushData == null;

	}

	@Override
	public int hashCode() {
		int result = user != null ? user.hashCode() : 0;
		result = 31 * result + (description != null ? description.hashCode() : 0);
		// Hashes the same toList views that equals compares, so equal objects get equal hashes.
		result = 31 * result + (phoneData != null ? phoneData.toList().hashCode() : 0);
		result = 31 * result + (emailData != null ? emailData.toList().hashCode() : 0);
		result = 31 * result + (pushData != null ? pushData.toList().hashCode() : 0);
		return result;
	}

	public JSONObject toJSONObject() throws JsonProcessingException {
		// JsonOrgModule lets Jackson write and read JSONArray and JSONObject values. A new mapper
		// is built on every call.
		final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JsonOrgModule());
		// Builds a tree from the getters, so the NON_NULL rules decide which keys appear.
		JsonNode jsonNode = objectMapper.valueToTree(this);
		// Reads the tree back as a JSONObject, which gives a property set to null no key at all.
		return objectMapper.treeToValue(jsonNode, JSONObject.class);
	}
}
