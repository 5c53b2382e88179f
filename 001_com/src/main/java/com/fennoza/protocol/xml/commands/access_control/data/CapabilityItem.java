package com.fennoza.protocol.xml.commands.access_control.data;

/**
 * Capability Item description, a tag with its short name.
 */
public class CapabilityItem {
    public String tag;
    public String shortName;

    /**
     * The no-argument constructor leaves both fields null.
     */
    public CapabilityItem() {}
    public CapabilityItem( String tag, String short_name ) {
        this.tag = tag;
        this.shortName = short_name;
    }
}
