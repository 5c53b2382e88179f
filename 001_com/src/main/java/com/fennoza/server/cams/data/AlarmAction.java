/*
 * Describes one alarm action: an id, a display name, an optional parameter list and a description.
 * Output always uses the keys action, friendly_name, options and description. Input may also
 * supply id, name and params, and the alias setters route those to the same fields.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AlarmAction {

	private String action;
	private String friendlyName;
	private List<ParamDescription> options;
	private String description;

	public AlarmAction() {
	}

	public AlarmAction(String action, String friendlyName, List<ParamDescription> options) {
		this.action = action;
		this.friendlyName = friendlyName;
		this.options = options;
	}

	/**
	 * Leaves options null, so the "options" key is left out of the output.
	 */
	public AlarmAction(String action, String friendlyName) {
		this(action, friendlyName, null);
	}

	@JsonProperty("action")
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	@JsonProperty("friendly_name")
	public String getActionFriendlyName() {
		return friendlyName;
	}

	public void setActionFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	@JsonProperty("options")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public List<ParamDescription> getOptions() {
		return options;
	}

	public void setOptions(List<ParamDescription> options) {
		this.options = options;
	}

	@JsonProperty("description")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Input that carries both "action" and "id" sets the same field twice, and the key read later
	 * wins.
	 */
	@JsonProperty("id")
	public void setId(String id) {
		setAction(id);
	}

	@JsonProperty("name")
	public void setName(String name) {
		setActionFriendlyName(name);
	}

	@JsonProperty("params")
	public void setParams(List<ParamDescription> params) {
		setOptions(params);
	}
}
