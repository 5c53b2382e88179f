/*
 * An immutable pair of a user name and a viewing permission, which Jackson serializes from the
 * public final fields as name and can_view.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ViewingUser {

    @JsonProperty("name")
    public final String m_name;

    @JsonProperty("can_view")
    public final boolean m_can_view;

    public ViewingUser(String name, boolean canView) {
        m_name = name;
        m_can_view = canView;
    }
}
