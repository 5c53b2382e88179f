package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.webservices.rest.request.RBACCRUDRequest;

import java.util.List;

/**
 * Interface used to marshal validation errors before persisting a permission database object.
 */
public interface PermissionsValidationService {

    /**
     * Problems come back as a list of error strings rather than as exceptions, so callers must
     * check the list before persisting.
     */
    List<String> validateRole(RBACCRUDRequest roleValuesRequest);

    List<String> validatePermission(String permission);

    List<String> validatePermissions(List<String> permissions);
}
