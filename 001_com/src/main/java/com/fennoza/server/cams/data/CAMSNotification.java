/*
 * Mutable notification record that Jackson writes with snake_case keys: recipients, subject,
 * content, metadata, state, time, rule, parent and child ids, system events, attachments, revision
 * history, domains and a maintenance value. The metadata and state getters wrap their fields in
 * Optional. Several getters leave null or empty collections out of the output.
 */
package com.fennoza.server.cams.data;

import com.digitalbarriers.cams.db.entity.Attachment;
import com.digitalbarriers.cams.db.entity.SystemEvent;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

import org.json.JSONObject;

public class CAMSNotification {

	private long m_id;
	private List<String> m_to_list;
	private String m_subject;
	private String m_content;
	/**
	 * Metadata starts null, so getMetaData returns an empty Optional until it is set.
	 */
	private JSONObject m_meta_data = null;
	/**
	 * State starts as an empty string rather than null, so getState returns a present Optional
	 * holding "" until setState(null) is called.
	 */
	private String m_state = "";
	private long m_time;
	private String m_rule;
	private long m_parent = -1;
	private List<SystemEvent> m_events;
	private List<Long> m_children;
	private List<JSONObject> m_revision_history;
	private List<String> m_domains;
	private int maintenance = 0;

	private List<Attachment> m_attachments;

	// get/set maintenance mode
	@JsonProperty("maintenance")
	public int getMaintenance() {
		return maintenance;
	}

	@JsonInclude(Include.NON_NULL)
	public void setMaintenance(int maintenance) {
		this.maintenance = maintenance;
	}

	@JsonProperty("id")
	public long getId() {
		return m_id;
	}

	public void setId(long id) {
		this.m_id = id;
	}

	@JsonProperty("domains")
	public List<String> getDomains() {
		return m_domains;
	}

	public void setDomains(List<String> domains) {
		m_domains = domains;
	}

	@JsonProperty("to_list")
	public List<String> getToList() {
		return m_to_list;
	}

	public void setToList(List<String> to_list) {
		this.m_to_list = to_list;
	}

	@JsonProperty("subject")
	public String getSubject() {
		return m_subject;
	}

	public void setSubject(String subject) {
		this.m_subject = subject;
	}

	@JsonProperty("content")
	public String getContent() {
		return m_content;
	}

	public void setContent(String content) {
		this.m_content = content;
	}

	@JsonProperty("meta_data")
	@JsonInclude(Include.NON_EMPTY)
	public Optional<JSONObject> getMetaData() {
		return Optional.ofNullable(m_meta_data);
	}

	public JSONObject copyMetaData() {
		// Builds a new object by parsing the stored one's string form, so changes to the returned
		// copy do not reach the stored metadata. A null field yields an empty object.
		return new JSONObject(m_meta_data == null ? "{}" : m_meta_data.toString());
	}

	public void setMetaData(JSONObject meta_data) {
		this.m_meta_data = meta_data;
	}

	@JsonProperty("state")
	@JsonInclude(Include.NON_EMPTY)
	public Optional<String> getState() {
		return Optional.ofNullable(m_state);
	}

	public void setState(String state) {
		this.m_state = state;
	}

	@JsonProperty("time")
	public long getTime() {
		return m_time;
	}

	public void setTime(long time) {
		this.m_time = time;
	}

	@JsonProperty("rule")
	public String getRule() {
		return m_rule;
	}

	public void setRule(String rule) {
		this.m_rule = rule;
	}

	@JsonProperty("parent")
	@JsonInclude(Include.NON_DEFAULT)
	public long getParent() {
		return m_parent;
	}

	public void setParent(long parent) {
		this.m_parent = parent;
	}

	/**
	 * Events, domains, recipients, subject and content carry no inclusion rule of their own, so
	 * they follow the mapper's setting.
	 */
	@JsonProperty("events")
	public List<SystemEvent> getEvents() {
		return m_events;
	}

	public void setEvents(List<SystemEvent> events) {
		this.m_events = events;
	}

	/**
	 * Attachments, children and revision history are left out when null or empty.
	 */
	@JsonProperty("attachments")
	@JsonInclude(Include.NON_EMPTY)
	public List<Attachment> getAttachments() {
		return m_attachments;
	}

	public void setAttachments(List<Attachment> m_attachments) {
		this.m_attachments = m_attachments;
	}

	@JsonProperty("children")
	@JsonInclude(Include.NON_EMPTY)
	public List<Long> getChildren() {
		return m_children;
	}

	public void setChildren(List<Long> m_children) {
		this.m_children = m_children;
	}

	@JsonProperty("revision_history")
	@JsonInclude(Include.NON_EMPTY)
	public List<JSONObject> getRevisionHistory() {
		return m_revision_history;
	}

	public void setRevisionHistory(List<JSONObject> m_revision_history) {
		this.m_revision_history = m_revision_history;
	}
}
