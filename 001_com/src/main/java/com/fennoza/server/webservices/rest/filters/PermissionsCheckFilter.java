/*
 * Answers a "permissions_check" request header. It reads a JSON array of permission tags from the
 * header and asks the AccessControlProvider which permissions the caller holds on the target
 * principal. It returns a JSON object that maps each tag to true or false, in a response header of
 * the same name. The caller and target come from request properties that earlier filters stored
 * under RequestContextProperties keys.
 */
package com.fennoza.server.webservices.rest.filters;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compares and sets request permissions is-allowed boolean
 */
public class PermissionsCheckFilter implements ContainerResponseFilter {
    /**
     * This name is used for both the request header that carries the tag array and the response
     * header that carries the results.
     */
    public static final String PERMISSIONS_CHECK_KEY = "permissions_check";

    /**
     * The provider is resolved through get() each time filter runs, not when the filter is built.
     */
    private final Provider<AccessControlProvider> acpProvider;

    @Inject
    public PermissionsCheckFilter(Provider<AccessControlProvider> acpProvider) {
        this.acpProvider = acpProvider;
    }


    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext res) {
        MultivaluedMap<String, String> headers = request.getHeaders();

        if (headers != null) {
            List<String> rawJsonArray = headers.get(PERMISSIONS_CHECK_KEY);

            // Only the first value of the header is read; a request without the header leaves the
            // response unchanged.
            if (rawJsonArray != null && rawJsonArray.size() > 0) {
                try {
                    //Get the caller
                    RBACPrincipal caller = (RBACPrincipal) request.getProperty(RequestContextProperties.CONTEXT_OWNER_PRINCIPAL);

                    //Get the entity we want to check permission against (namespace or item)
                    RBACPrincipal targetPrincipal = (RBACPrincipal) request.getProperty(RequestContextProperties.TARGET_PRINCIPAL_KEY);
                    // With no target principal recorded, the status is replaced by 404 and no
                    // results header is added, whatever status the resource set.
                    if (targetPrincipal == null) {
                        res.setStatus(Response.Status.NOT_FOUND.getStatusCode());
                        return;
                    }

                    JSONObject perms = new JSONObject();
                    String json = rawJsonArray.get(0);
                    Set<Permission.PermissionType> permissions = acpProvider.get().getPermissions(caller, targetPrincipal);
                    JSONArray jsonArray = new JSONArray(json);

                    // Example: a header of ["x","y"], where "x" is a known tag the caller holds
                    // and "y" matches no PermissionType, gives {"x":true,"y":false}. A repeated
                    // tag overwrites the same key.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String permName = jsonArray.getString(i);
                        perms.put(permName, Permission.PermissionType.getByTag(permName).map(permissions::contains).orElse(false));
                    }

                    res.getHeaders().add(PERMISSIONS_CHECK_KEY, perms.toString());

                } catch (JSONException ex) {
                    // A header value that isn't a valid JSON array becomes a 500 error.
                    throw new InternalServerErrorException(ex);
                }

            }
        }
    }

}
