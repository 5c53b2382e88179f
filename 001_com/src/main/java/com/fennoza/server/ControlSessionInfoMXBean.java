/*
 * Read-only JMX view of one control session: its name, role, version and state.
 */
package com.fennoza.server;

public interface ControlSessionInfoMXBean {

    String getName();

    String getRole();

    String getVersion();

    String getState();
}
