/*
 * Holds one immutable event description that is set once in the constructor and only read back
 * through getters. Nothing checks the three strings, so any of them may be null.
 */
package com.fennoza.server.maintenance.events;

/**
 * A system event a maintenance rule can act on: its type name, a description and the category
 * (encoder, server, ...) it is listed under.
 */
public class MaintenanceEventDescription {
    private final String type;
    private final String description;
    private final String category;

    public MaintenanceEventDescription(String type, String description, String category) {
        this.type = type;
        this.description = description;
        this.category = category;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }
}
