package com.fennoza.server.webservices.rest.model.namecheck;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * <h1>Class Representing the result of a name conflict check</h1>
 *
 *
 */
@JsonInclude(Include.NON_EMPTY)
public class NameCheckResult {

    /**
     * available - whether the name is available or not
     */
    private boolean available = true;

    /**
     * name - possible names for the available case, instead of the requested one.
     */
    private String suggestion;

    /**
     * default constructor for unique-name result.
     */
    public NameCheckResult() {
    }

    /**
     * constructor a given state
     * 
     * @param isAvailable - whether the name is available or not
     */
    public NameCheckResult(boolean isAvailable) {
        // No suggestion: with NON_EMPTY on the class, the null suggestion is left out of the JSON.
        this(isAvailable, null);
    }

    /**
     * constructor.
     * 
     * @param isAvailable
     *            - whether the name is available or not
     * @param suggestedName
     *            - possible names for the available case, instead of the requested one.
     */
    public NameCheckResult(boolean isAvailable, String suggestedName) {
        // The two values are stored independently; nothing requires the suggestion to be null when
        // the name is available.
        available = isAvailable;
        suggestion = suggestedName;
    }

    /**
     * @return available - if the name is available or not
     */
    public boolean isAvailable() {
        // A default-constructed result reports true until setAvailable is called.
        return available;
    }

    /**
     * @param isAvailable
     *            - if the name is available or not
     */
    public void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /**
     * @return name - possible names for the available case, instead of the requested one.
     */
    public String getSuggestion() {
        return suggestion;
    }

    /**
     * @param name - possible names for the available case, instead of the requested one.
     */
    public void setSuggestion(String name) {
        // A null or empty name drops the suggestion key from the serialized result.
        suggestion = name;
    }
}
