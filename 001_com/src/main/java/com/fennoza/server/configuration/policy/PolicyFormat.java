package com.fennoza.server.configuration.policy;

/**
 * List of allowable formats for a PolicyElement's value.
 */
public enum PolicyFormat
{
    /**
     * The deserialiser matches these names exactly, so renaming a constant breaks existing JSON.
     */
    DATE_HOURS_MINS,
    DATE_MINS_SECS
}
