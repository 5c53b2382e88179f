// Stand-in for the Messaging Server library's com.digitalbarriers.ms.api.email.Attachment: an email
// attachment whose body is an ObjectStore object, referenced by its id.
package com.digitalbarriers.ms.api.email;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment {
    @JsonProperty("name")
    private String name;
    @JsonProperty("mime_type")
    private String mimeType;
    @JsonProperty("body_object_ref")
    private String bodyObjectRef;
    @JsonProperty("encoding")
    private String encoding;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getBodyObjectRef() {
        return bodyObjectRef;
    }

    public void setBodyObjectRef(String bodyObjectRef) {
        this.bodyObjectRef = bodyObjectRef;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
