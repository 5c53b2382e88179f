// Stand-in for the maker's ConfigDb library class com.digitalbarriers.configdb.model.DocumentInfo:
// names a stored document (its id and type) and its state.
package com.digitalbarriers.configdb.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentInfo {

    private String documentId;
    private String type;
    private String state;

    public DocumentInfo() {
    }

    public DocumentInfo(String documentId, String type, String state) {
        this.documentId = documentId;
        this.type = type;
        this.state = state;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
