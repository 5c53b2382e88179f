/*
 * Maps an error code string to an HTTP status: server errors to 500, missing groups or principals
 * to 404, duplicates to 409, and any other code to 400.
 */
package com.fennoza.server.webservices.rest;

import javax.ws.rs.core.Response;

public class TVIErrorToHTTPResponse {

    static Response.Status errorToHTTPResponse(String error) {
        switch (error) {
            case "server_error":
                return Response.Status.INTERNAL_SERVER_ERROR;
            case "not_a_group":
                return Response.Status.NOT_FOUND;
            case "unknown_principal":
                return Response.Status.NOT_FOUND;
            case "already_exists":
                return Response.Status.CONFLICT;
            default:
                return Response.Status.BAD_REQUEST;
        }
    }
}
