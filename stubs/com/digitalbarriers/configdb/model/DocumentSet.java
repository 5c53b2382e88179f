// Stand-in for the maker's ConfigDb library class com.digitalbarriers.configdb.model.DocumentSet:
// the backup form of one document: its info and metadata, and its stored content keyed by version.
package com.digitalbarriers.configdb.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class DocumentSet<T> {

    public static class Entry<T> {
        public T content;
        public Long createdOn;
        public String createdBy;
    }

    public String documentId;
    public String type;
    public String state;
    public String currentVersion;
    public Long createdOn;
    public String createdBy;
    public Long modifiedOn;
    public String modifiedBy;
    public JSONObject metadata;
    public Map<String, Entry<T>> documents = new LinkedHashMap<>();
}
