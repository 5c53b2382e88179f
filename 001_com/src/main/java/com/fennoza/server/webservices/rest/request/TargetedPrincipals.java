/*
 * Request-scoped record of which RBAC principal each target type resolves to, plus which types
 * serve as primary, context and collection.
 */
package com.fennoza.server.webservices.rest.request;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import java.util.HashMap;
import java.util.Map;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class TargetedPrincipals {

    /**
     * Filled by set during the request. A later set for the same type replaces the earlier
     * principal.
     */
    private final Map<TargetType, RBACPrincipal> lookup = new HashMap<>();

    private TargetType primaryType;

    private TargetType contextType;

    private TargetType collectionType;

    public TargetedPrincipals() {
    }

    public RBACPrincipal get(TargetType type) {
        // SYSTEM always maps to the RBACPrincipal.SYSTEM constant, so any map entry for it is
        // ignored. A type with no entry yields null.
        if (type == TargetType.SYSTEM) {
            return RBACPrincipal.SYSTEM;
        }
        return lookup.get(type);
    }

    public void set(TargetType type, RBACPrincipal value) {
        lookup.put(type, value);
    }

    public TargetType getContextType() {
        return contextType;
    }

    public void setContextType(TargetType contextType) {
        this.contextType = contextType;
    }

    public TargetType getPrimaryType() {
        return primaryType;
    }

    public void setPrimaryType(TargetType primaryType) {
        this.primaryType = primaryType;
    }

    /**
     * With primaryType unset this is get(null), which is normally null.
     */
    public RBACPrincipal getPrimary(){
        return get(getPrimaryType());
    }

    public RBACPrincipal getContext(){
        return get(getContextType());
    }

    public TargetType getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(TargetType collectionType) {
        this.collectionType = collectionType;
    }

    public enum TargetType {

        SYSTEM,
        GROUP,
        DOMAIN,
        ENCODER,
        USER,
        TMS;

        public static TargetType fromString(String value){
            // Case-insensitive: "domain" gives DOMAIN. Unknown names throw
            // IllegalArgumentException, and null throws NullPointerException.
            return TargetType.valueOf(value.toUpperCase());
        }
    }

}
