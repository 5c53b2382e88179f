/*
 * Exercises the REST calls for domains, groups, users, roles and permissions on the running
 * licensed web server. The helpers come from LicensedWebServer: admin sends as the administrator
 * and is given the status it expects, while call returns the status for the test to assert. login
 * returns a token used as a given user. Each test creates its own domains, users and roles by
 * name, so the tests do not share entities.
 */
package com.fennoza.server.webservices;

import static com.fennoza.server.webservices.LicensedWebServer.*;
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Users, groups, domains, roles and permissions. */
public class PrincipalCalls {

    @Test
    public void domainsGroupsAndUsers() throws Exception {
        admin("POST", "/rest/domains", new JSONObject().put("name", "east").put("comment", "East"), 201);
        // Creating a domain with a name that already exists gives 409.
        assertEquals(409, call("POST", "/rest/domains", adminToken(), new JSONObject().put("name", "east")).status);
        admin("POST", "/rest/domains/east/groups", new JSONObject().put("name", "ops").put("comment", "Ops"), 201);
        admin("POST", "/rest/domains/east/users", new JSONObject().put("name", "bob").put("password", "Bob-pass1")
            .put("primaryEmail", "bob@example.test"), 201);
        // A second POST for bob, with no password, gives 400.
        assertEquals(400, call("POST", "/rest/domains/east/users", adminToken(), new JSONObject().put("name", "bob")).status);
        // The availability check gives 409 for a taken name and available true for an unused one.
        assertEquals(409, call("POST", "/rest/domains/east/users/available", adminToken(), new JSONObject().put("name", "bob")).status);
        assertTrue(admin("POST", "/rest/domains/east/users/available", new JSONObject().put("name", "bert"), 200).json().getBoolean("available"));

        JSONObject bob = admin("GET", "/rest/users/bob", null, 200).json();
        assertEquals("east", bob.getJSONObject("domain").getString("name"));
        assertEquals("bob@example.test", bob.getString("primaryEmail"));
        // The PUT carries only name and comment; a later GET shows the new comment.
        admin("PUT", "/rest/users/bob", new JSONObject().put("name", "bob").put("comment", "night shift"), 202);
        assertEquals("night shift", admin("GET", "/rest/users/bob", null, 200).json().getString("comment"));

        admin("PUT", "/rest/groups/ops/users/bob", null, 202);
        JSONArray members = admin("GET", "/rest/groups/ops", null, 200).json().getJSONArray("users");
        // After the PUT, bob is the first member listed in the group.
        assertEquals("bob", members.getJSONObject(0).getString("name"));
        JSONObject counts = admin("GET", "/rest/domains/east/counts", null, 200).json();
        // The domain counts show one user and one group.
        assertEquals(1, counts.getInt("users"));
        assertEquals(1, counts.getInt("groups"));

        // The group is deleted before the user, and each deletion is confirmed by a 404 on a later
        // GET.
        admin("DELETE", "/rest/groups/ops", null, 204);
        assertEquals(404, call("GET", "/rest/groups/ops", adminToken(), null).status);
        admin("DELETE", "/rest/users/bob", null, 204);
        assertEquals(404, call("GET", "/rest/users/bob", adminToken(), null).status);
    }

    @Test
    public void bulkDeleteWithoutDomain() throws Exception {
        admin("POST", "/rest/domains", new JSONObject().put("name", "bulkdel"), 201);
        admin("POST", "/rest/domains/bulkdel/users", new JSONObject().put("name", "wes").put("password", "Wes-pass1"), 201);
        String id = admin("GET", "/rest/users/wes", null, 200).json().getString("id");
        // The bulk call takes a JSON array of user ids with no domain in the path; afterwards a
        // GET for the user gives 404.
        admin("PUT", "/rest/users/bulk", new JSONArray().put(id), 204);
        assertEquals(404, call("GET", "/rest/users/wes", adminToken(), null).status);
    }

    @Test
    public void rolesAndPermissions() throws Exception {
        admin("POST", "/rest/domains", new JSONObject().put("name", "north"), 201);
        admin("POST", "/rest/domains/north/users", new JSONObject().put("name", "nina").put("password", "Nina-pass1"), 201);
        admin("POST", "/rest/roles", new JSONObject().put("name", "Auditor").put("comment", "reads"), 201);
        assertEquals(409, call("POST", "/rest/roles", adminToken(), new JSONObject().put("name", "Auditor")).status);
        // The PUT gives the role exactly these two permissions, which the GET then lists.
        admin("PUT", "/rest/roles/Auditor/permissions", new JSONArray().put("MONITOR_USERS").put("EDIT_GROUP"), 202);
        JSONArray perms = admin("GET", "/rest/roles/Auditor/permissions", null, 200).array();
        assertEquals(2, perms.length());
        assertTrue(perms.toList().contains("EDIT_GROUP"));

        String nina = login("nina", "Nina-pass1");
        admin("POST", "/rest/domains/north/groups", new JSONObject().put("name", "desk"), 201);
        // Nina holds no role yet, so deleting a group as her gives 403.
        assertEquals(403, call("DELETE", "/rest/groups/desk", nina, null).status);
        admin("POST", "/rest/domains/north/users/nina/roles", new JSONObject().put("roleName", "Auditor"), 201);
        assertEquals("Auditor", admin("GET", "/rest/domains/north/users/nina/roles", null, 200).array().getJSONObject(0).getString("roleName"));
        // Assigning a role that does not exist gives 404.
        assertEquals(404, call("POST", "/rest/domains/north/users/nina/roles", adminToken(), new JSONObject().put("roleName", "Nobody")).status);
        // Roles on the system (no domain in the path) are granted only to users of the Administrators domain.
        admin("POST", "/rest/domains/Administrators/users", new JSONObject().put("name", "ada").put("password", "Ada-pass1"), 201);
        admin("POST", "/rest/users/ada/roles", new JSONObject().put("roleName", "Auditor"), 201);
        // A role granted without a domain in the path is listed with targetType System.
        assertEquals("System", admin("GET", "/rest/users/ada/roles", null, 200).array().getJSONObject(0).getString("targetType"));
    }

    @Test
    public void importOverwritesARoleOnlyWithEditRole() throws Exception {
        admin("POST", "/rest/roles", new JSONObject().put("name", "Maker"), 201);
        admin("PUT", "/rest/roles/Maker/permissions", new JSONArray().put("CREATE_ROLE"), 202);
        admin("POST", "/rest/domains/Administrators/users", new JSONObject().put("name", "mick").put("password", "Mick-pass1"), 201);
        // Mick holds only Maker, which has CREATE_ROLE but not EDIT_ROLE.
        admin("POST", "/rest/users/mick/roles", new JSONObject().put("roleName", "Maker"), 201);
        admin("POST", "/rest/roles", new JSONObject().put("name", "Clerk"), 201);
        admin("PUT", "/rest/roles/Clerk/permissions", new JSONArray().put("MONITOR_USERS"), 202);
        String uuid = admin("GET", "/rest/roles/Clerk", null, 200).json().getString("uuid");
        // The export is filtered by Clerk's uuid, and its permissions are then changed to
        // EDIT_ROLE before import.
        JSONArray roles = admin("GET", "/rest/roles/export?filter=" + uuid, null, 200).array();
        roles.getJSONObject(0).put("permissions", new JSONArray().put("EDIT_ROLE"));

        String mick = login("mick", "Mick-pass1");
        // The import keeps Clerk's uuid, so it would overwrite an existing role; Mick lacks
        // EDIT_ROLE, so it gives 403 and Clerk keeps MONITOR_USERS.
        assertEquals(403, call("POST", "/rest/roles/import", mick, roles).status);
        assertEquals("[\"MONITOR_USERS\"]", admin("GET", "/rest/roles/Clerk/permissions", null, 200).body);
        // With a new uuid and the name Porter, the same import creates a role instead, which
        // CREATE_ROLE allows.
        roles.getJSONObject(0).getJSONObject("role").put("uuid", java.util.UUID.randomUUID()).put("name", "Porter");
        assertEquals(200, call("POST", "/rest/roles/import", mick, roles).status);
        assertEquals("[\"EDIT_ROLE\"]", admin("GET", "/rest/roles/Porter/permissions", null, 200).body);
    }
}
