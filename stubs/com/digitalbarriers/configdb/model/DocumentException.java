// Stand-in for the maker's ConfigDb library class com.digitalbarriers.configdb.model.DocumentException:
// the unchecked error of a ConfigDb request, carrying the store's HTTP response.
package com.digitalbarriers.configdb.model;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class DocumentException extends WebApplicationException {

    public DocumentException(String message, Response response) {
        super(message, response);
    }
}
