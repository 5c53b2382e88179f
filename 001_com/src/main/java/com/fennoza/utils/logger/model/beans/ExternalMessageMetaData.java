/*
 * Value object describing an outgoing external message: its recipients, a type and a source label,
 * with equality and hashing over all three.
 */
package com.fennoza.utils.logger.model.beans;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ExternalMessageMetaData {

    /**
    * <p>
    * The possible {@link #source} strings.
    * </p>
    */
   public static String sourceAlarmString = "ALARM: ALARM_RULE_ID - RULE_TITLE";
   public static String sourceMaintenanceString = "MAINTENANCE: EVENT_TYPE";

    private final List<String> to;
    private final String type;
    private final String source;

    public ExternalMessageMetaData(List<String> to, String type, String source) {
        // Keeps the caller's list reference itself, so later changes to that list show up here and
        // in equals and hashCode.
        this.to = to;
        this.type = type;
        this.source = source;
    }
    public ExternalMessageMetaData(String to, String type, String source) {
        // Wraps a single recipient in a one-element list built by an anonymous ArrayList subclass;
        // list equality goes by elements, so it still equals a plain list holding the same string.
        this(new ArrayList<String>(){{
            add(to);
        }}, type, source);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExternalMessageMetaData that = (ExternalMessageMetaData) o;
        return new EqualsBuilder()
                .append(to, that.to)
                .append(type, that.type)
                .append(source, that.source)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(to)
                .append(type)
                .append(source)
                .toHashCode();
    }

}
