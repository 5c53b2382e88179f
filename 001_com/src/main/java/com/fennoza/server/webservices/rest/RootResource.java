/*
 * Maps each top-level path segment to a resource class through sub-resource locators. Each method
 * has only @Path, so Jersey instantiates the returned class and matches the rest of the request
 * path against it. Note that /security is served by TokenResource and /objects by
 * ObjectStoreResource.
 */
package com.fennoza.server.webservices.rest;

import javax.ws.rs.Path;

@Path("/")
public class RootResource {

    @Path("/server")
    public Class<ServerResource> server() {
        return ServerResource.class;
    }

    @Path("/users")
    public Class<UsersResource> users() {
        return UsersResource.class;
    }

    @Path("/groups")
    public Class<GroupsResource> groups() {
        return GroupsResource.class;
    }

    @Path("/domains")
    public Class<DomainsResource> domains() {
        return DomainsResource.class;
    }

    @Path("/roles")
    public Class<RolesResource> roles() {
        return RolesResource.class;
    }

    @Path("/encoders")
    public Class<EncodersResource> encoders() {
        return EncodersResource.class;
    }

    @Path("/objects")
    public Class<ObjectStoreResource> objectstore() {
        return ObjectStoreResource.class;
    }

    @Path("/security")
    public Class<TokenResource> token() {
        return TokenResource.class;
    }

    /**
     * The /testing segment is routed like the others, with no condition in this class.
     */
    @Path("/testing")
    public Class<TestingResource> testing() {
        return TestingResource.class;
    }

}
