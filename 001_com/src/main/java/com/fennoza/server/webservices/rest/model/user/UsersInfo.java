/*
 * Public-field summary of user counts and online user names. The field names, snake_case included,
 * are used as they stand.
 */
package com.fennoza.server.webservices.rest.model.user;

import java.util.List;

public class UsersInfo {

    public int total;
    public int online_users;
    public int online_viewers;
    public long inactive_users;
    public long disabled_users;
    public long locked_users;
    public int active_streams;
    public List<String> online_user_names;

}
