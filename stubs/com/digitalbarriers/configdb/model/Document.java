// Stand-in for the maker's ConfigDb library class com.digitalbarriers.configdb.model.Document:
// one stored document: its info, current version (a UUID string), searchable metadata and content.
package com.digitalbarriers.configdb.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Document<T> {

    private DocumentInfo documentInfo;
    private String version;
    private JSONObject metadata;
    private T documentContent;

    public DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    public void setDocumentInfo(DocumentInfo documentInfo) {
        this.documentInfo = documentInfo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public T getDocumentContent() {
        return documentContent;
    }

    public void setDocumentContent(T documentContent) {
        this.documentContent = documentContent;
    }
}
