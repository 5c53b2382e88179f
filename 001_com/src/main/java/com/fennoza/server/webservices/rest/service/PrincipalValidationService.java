/*
 * Validates group, user and encoder data before they are stored, each method returning a list of
 * error messages for the checked input.
 */
package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.model.encoder.EncoderInfo;
import com.fennoza.server.webservices.rest.model.user.UserInfo;

import java.util.List;

import org.json.JSONObject;

/**
 * Interface used to marshal validation errors before persisting a group or user database object.
 */
public interface PrincipalValidationService {
    List<String> validateGroup(RBACPrincipalInfo groupData);

    List<String> validateComment(RBACPrincipalInfo groupData);

    List<String> validateDomain(RBACPrincipalInfo groupData);

    /**
     * Checks a JSON request body against a varargs list of permitted field names.
     */
    List<String> validateAllowedFields(JSONObject postData, String... allowedFields);

    List<String> validateEncoder(EncoderInfo encoderData, boolean create);

    List<String> validateUser(UserInfo userData, boolean create);
}
