/*
 * Immutable name and value pair; the value is held as any Object, and LinuxPgCluster passes
 * Strings.
 */
package com.fennoza.postgres.bean.cluster;

/**
 * One postgresql.conf setting.
 */
public class PgConfigProperty {

    private final String name;
    private final Object value;

    public PgConfigProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
