/*
 * Mutable bean holding a name, a collection of hrefs and a UUID id. All three are null until their
 * setters are called, because the constructor sets nothing.
 */
package com.fennoza.server.webservices.rest.model;

import java.util.Collection;
import java.util.UUID;

public class TMS {

    private String mName;
    private Collection<String> mHrefs;
    private UUID mId;

    public TMS() {

    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public Collection<String> getHrefs() {
        return mHrefs;
    }

    /**
     * The collection is stored by reference and not copied.
     */
    public void setHrefs(Collection<String> mHrefs) {
        this.mHrefs = mHrefs;
    }

    public UUID getId() {
        return mId;
    }

    public void setId(UUID mId) {
        this.mId = mId;
    }
}
