// Stand-in for the CAMS library's com.digitalbarriers.cams.db.entity.Attachment: an attachment of
// a notification, held in the ObjectStore under its id (read by com.fennoza.server.cams.CamsComms).
package com.digitalbarriers.cams.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment {
    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("mime_type")
    private String mimeType;

    public Attachment() {
    }

    public Attachment(String id, String name, String mimeType) {
        this.id = id;
        this.name = name;
        this.mimeType = mimeType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }
}
