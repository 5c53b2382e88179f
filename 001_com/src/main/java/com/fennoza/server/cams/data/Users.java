/*
 * Wraps a raw list of users, which Jackson writes from the annotated private field under the key
 * users.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Users {

    @JsonProperty("users")
    private final List m_users;

    public Users(List users) {
        m_users = users;
    }
}
