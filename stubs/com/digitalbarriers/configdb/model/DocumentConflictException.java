// Stand-in for the maker's ConfigDb library class com.digitalbarriers.configdb.model.DocumentConflictException:
// a save whose version does not match the stored one, or a create of a document that exists (HTTP 409).
package com.digitalbarriers.configdb.model;

import javax.ws.rs.core.Response;

public class DocumentConflictException extends DocumentException {

    public DocumentConflictException(String message, Response response) {
        super(message, response);
    }
}
