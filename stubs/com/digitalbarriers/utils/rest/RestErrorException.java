// Stand-in for the maker's shared REST library class com.digitalbarriers.utils.rest.RestErrorException:
// the WebApplicationException REST resources throw, whose response body is the JSON {status, reason[, details]}.
// Its public fields make it readable back from such a body (response.readEntity(RestErrorException.class)),
// and build(cause) on a read-back error rethrows it.
package com.digitalbarriers.utils.rest;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.StatusType;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RestErrorException extends WebApplicationException {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public int status;
    public String reason;
    /** A list of strings or a map of string lists, when the thrower gave them. */
    public Object details;

    /**
     * For reading an error body back; the fields are filled in afterwards.
     */
    public RestErrorException() {
    }

    private RestErrorException(StatusType status, String reason, Object details, Throwable cause) {
        super(reason, cause, response(status, reason, details));
        this.status = status.getStatusCode();
        this.reason = reason;
        this.details = details;
    }

    public static RestErrorException build(StatusType status, String reason) {
        return new RestErrorException(status, reason, null, null);
    }

    public static RestErrorException build(StatusType status, String reason, Throwable cause) {
        return new RestErrorException(status, reason, null, cause);
    }

    public static RestErrorException build(StatusType status, String reason, Collection<String> details) {
        return new RestErrorException(status, reason, details, null);
    }

    public static RestErrorException build(StatusType status, String reason, Collection<String> details, Throwable cause) {
        return new RestErrorException(status, reason, details, cause);
    }

    public static RestErrorException build(StatusType status, String reason, Map<String, List<String>> details) {
        return new RestErrorException(status, reason, details, null);
    }

    /**
     * A new exception carrying this error's status, reason and details, for example to pass on an error read
     * back from another server.
     */
    public RestErrorException build(Throwable cause) {
        return new RestErrorException(statusOf(status), reason, details, cause);
    }

    private static Response response(StatusType status, String reason, Object details) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status.getStatusCode());
        body.put("reason", reason);
        if (details != null) {
            body.put("details", details);
        }
        String json;
        try {
            json = MAPPER.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            json = "{\"status\":" + status.getStatusCode() + "}";
        }
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(json).build();
    }

    private static StatusType statusOf(int code) {
        Response.Status known = Response.Status.fromStatusCode(code);
        if (known != null) {
            return known;
        }
        return new StatusType() {
            @Override
            public int getStatusCode() {
                return code;
            }

            @Override
            public Response.Status.Family getFamily() {
                return Response.Status.Family.familyOf(code);
            }

            @Override
            public String getReasonPhrase() {
                return "";
            }
        };
    }
}
