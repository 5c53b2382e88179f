// Stand-in for the maker's ConfigDb library class com.digitalbarriers.configdb.model.DocumentNotFoundException:
// the document asked for is not stored (HTTP 404 from the store).
package com.digitalbarriers.configdb.model;

import javax.ws.rs.core.Response;

public class DocumentNotFoundException extends DocumentException {

    public DocumentNotFoundException(String message, Response response) {
        super(message, response);
    }
}
