/*
 * Plain bean with four text attributes whose setters store values as given; all four start null
 * until set, and the version is kept as text rather than as a number.
 */
package com.fennoza.server;

/**
 * One local control session as listed by Controller.getControlSessionInfo and published through
 * the Performance MBean.
 */
public class ControlSessionInfo implements ControlSessionInfoMXBean {
    private String name;
    private String role;
    private String version;
    private String state;

    @Override
    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    @Override
    public String getRole() { return role; }

    public void setRole(String role) { this.role = role; }

    @Override
    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    @Override
    public String getState() { return state; }

    public void setState(String state) { this.state = state; }
}
