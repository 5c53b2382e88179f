/*
 * Posts key-change and key-upload requests to a fixed local REST endpoint, sending the JWT as a
 * Bearer header. Each response is reduced to a status outcome. Every call builds a new client and
 * closes the response once the status has been read.
 */
package com.fennoza.server.webservices.client;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class EncryptionPackRestClient extends AbstractRestClient {

    private static final String SERVER_URL = "https://localhost:9443/rest";

    public KeyChangeResult changekeys(final String jwtToken) {
        final Response response = client()
                .target(SERVER_URL + "/server/encryptionpack/changekeys")
                .request()
                .header("Authorization", "Bearer " + jwtToken)
                .post(null);

        final int status = response.getStatus();
        // The response body is never read, so the response is closed as soon as the status is
        // taken.
        response.close();

        switch (status) {
            case 200:
                return KeyChangeResult.SUCCESS;
            // Only 409 maps to FAIL_MULTIPLE_NODES; any other non-200 code, such as 401 or 500,
            // becomes FAIL.
            case 409:
                return KeyChangeResult.FAIL_MULTIPLE_NODES;
            default:
                return KeyChangeResult.FAIL;
        }
    }

    public boolean uploadkeys(final String jwtToken, final JSONObject data) {
        final Response response = client()
                .target(SERVER_URL + "/server/encryptionpack/uploadkeys")
                .request()
                .header("Authorization", "Bearer " + jwtToken)
                .post(Entity.entity(data, MediaType.APPLICATION_JSON_TYPE));

        // Only exactly 200 counts as success; a 201 or 204 reply returns false.
        final boolean success = response.getStatus() == Response.Status.OK.getStatusCode();
        response.close();

        return success;

    }

    public enum KeyChangeResult {
        SUCCESS, FAIL, FAIL_MULTIPLE_NODES
    }
}
