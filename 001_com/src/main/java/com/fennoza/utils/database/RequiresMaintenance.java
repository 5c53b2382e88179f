/*
 * Single-method contract for objects whose database housekeeping is triggered from outside by
 * calling maintain.
 */
package com.fennoza.utils.database;

/**
 * Something that needs periodic database housekeeping.
 */
public interface RequiresMaintenance {

    void maintain();
}
