/*
 * Carries a domain's id, name and comment as a mutable bean. The no-argument constructor and the
 * setters let it be built field by field, while the three-argument constructor sets all three at
 * once. Any of the fields may be left null.
 */
package com.fennoza.server.data.archive.record;

import java.util.UUID;

/**
 * The domain a system event belongs to, written into the archive beside the event.
 */
public class DomainInfo {
    private UUID id;
    private String name;
    private String comment;

    public DomainInfo() {
    }

    public DomainInfo(UUID id, String name, String comment) {
        this.id = id;
        this.name = name;
        this.comment = comment;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
