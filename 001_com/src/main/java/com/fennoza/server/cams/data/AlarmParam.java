/*
 * One configurable parameter of an alarm, with an id, a description, a list of selectable values,
 * an optional validation string and hidden/enabled flags. Each value may hold further parameters,
 * so this class and AlarmParamValue together form a tree.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Under this class-wide rule, a property equal to its value in a freshly built instance is left
 * out. So hidden is written only when true and enabled only when false.
 */
@JsonInclude(value = Include.NON_DEFAULT)
public class AlarmParam {

	private boolean hidden = false;
	private String description;
	private String id;
	private List<AlarmParamValue> values;
	private String validation;
	private boolean enabled = true;

	public AlarmParam() {

	}

	/**
	 * Wraps the single value in an immutable one-element list, so the list cannot be added to
	 * later.
	 */
	public AlarmParam(String description, String id, AlarmParamValue value) {
		this(description, id, Collections.singletonList(value));
	}

	/**
	 * Leaves hidden false and enabled true from their field initializers.
	 */
	public AlarmParam(String description, String id, List<AlarmParamValue> values) {
		this();
		this.description = description;
		this.id = id;
		this.values = values;
	}

	public AlarmParam(String description, String id, AlarmParamValue value, boolean hidden) {
		this(description, id, Collections.singletonList(value), hidden);
	}

	public AlarmParam(String description, String id, List<AlarmParamValue> values, boolean hidden) {
		this(description, id, values);
		this.hidden = hidden;
	}

	/**
	 * A constructor for AlarmParam with no values and a validation.
	 */
	public AlarmParam(String description, String id, String validation) {
		// Starts from an empty list rather than null.
		this(description, id, Collections.emptyList());
		this.validation = validation;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Overrides the class rule so that an empty values list is still written as an empty array and
	 * only a null one is skipped.
	 */
	@JsonInclude(value = Include.NON_NULL)
	public List<AlarmParamValue> getValues() {
		return values;
	}

	public void setValue(List<AlarmParamValue> values) {
		this.values = values;
	}

	@JsonInclude(value = Include.NON_EMPTY)
	public String getValidation() {
		return validation;
	}

	public void setValidation(String validation) {
		this.validation = validation;
	}

	@JsonProperty(defaultValue = "false")
	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setValues(List<AlarmParamValue> values) {
		this.values = values;
	}

	@JsonProperty(value = "enabled", defaultValue = "true")
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
