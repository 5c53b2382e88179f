/*
 * Copies a principal's id, name and comment into a JSON-friendly form, optionally adding its
 * domain as a nested RBACPrincipalInfo. It also orders instances for sorted lists and sets.
 * NonFipsUser and NonStrongCryptoEntities build on it.
 */
package com.fennoza.server.webservices.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import java.util.Comparator;
import java.util.Optional;

/**
 * Id, name and comment of a principal, with its domain when known. The id is the principal's UUID
 * as a string.
 */
public class RBACPrincipalInfo implements Comparable<RBACPrincipalInfo>
{
    /** Lists sort by name, then id, so two principals of one name stay apart in a sorted set. */
    private static final Comparator<RBACPrincipalInfo> ORDER = Comparator
        .comparing(RBACPrincipalInfo::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
        .thenComparing(RBACPrincipalInfo::getId, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

    private String id;
    private String name;
    private String comment;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private RBACPrincipalInfo domain;

    public RBACPrincipalInfo()
    {
    }

    public RBACPrincipalInfo(RBACPrincipal principal)
    {
        // A principal without a UUID yields a null id rather than an exception.
        this.id = principal.getUuid() == null ? null : principal.getUuid().toString();
        this.name = principal.getName();
        this.comment = principal.getComment();
    }

    public RBACPrincipalInfo(RBACPrincipal principal, Optional<RBACPrincipal> domain)
    {
        this(principal);
        // The domain goes through the one-argument constructor, so it nests only one level and its
        // own domain stays null. An empty Optional leaves domain null, which NON_NULL then omits.
        // The Optional itself must not be null.
        this.domain = domain.map(RBACPrincipalInfo::new).orElse(null);
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public RBACPrincipalInfo getDomain()
    {
        return domain;
    }

    public void setDomain(RBACPrincipalInfo domain)
    {
        this.domain = domain;
    }

    @Override
    public int compareTo(RBACPrincipalInfo other)
    {
        // Delegates to ORDER, where nullsFirst puts a principal with a null name ahead of named
        // ones. For example, names null, "a" and "a" with ids "2" and "1" on the named pair sort
        // as null, then ("a","1"), then ("a","2"). Passing a null other throws
        // NullPointerException.
        return ORDER.compare(this, other);
    }
}
