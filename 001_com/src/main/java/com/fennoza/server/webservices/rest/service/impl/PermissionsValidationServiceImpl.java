/*
 * Validates role and permission requests and returns error codes rather than throwing. An empty
 * list means valid. Role checks reuse the name and comment rules from AbstractValidationService.
 * Permission strings must match a known Permission.PermissionType tag.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.webservices.rest.request.RBACCRUDRequest;
import com.fennoza.server.webservices.rest.service.PermissionsValidationService;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class PermissionsValidationServiceImpl extends AbstractValidationService implements PermissionsValidationService {
  public PermissionsValidationServiceImpl(ServerSettingDAO serverSettingDAO) {
    super(serverSettingDAO);
  }

  @Override
  public List<String> validateRole(RBACCRUDRequest request) {
    // The name and comment errors are combined into one list by the base class concat.
    return concat(
      validateName(request.getName(), DEFAULT_MIN_NAME_LENGTH, DEFAULT_MAX_NAME_LENGTH),
      validateComment(request.getComment())
    );
  }

  @Override
  public List<String> validatePermission(String permission) {
    Optional<Permission.PermissionType> permissionOptional = Permission.PermissionType.getByTag(permission);
    if (!permissionOptional.isPresent()) {
      // The code embeds the raw input, for example "foo" gives invalid_permission_foo.
      return Collections.singletonList("invalid_permission_" + permission);
    }

    return Collections.emptyList();
  }

  @Override
  public List<String> validatePermissions(List<String> permissions) {
    // Each permission is checked on its own and the errors are flattened in input order, so an
    // empty input list yields no errors.
    return permissions.stream().map(this::validatePermission).flatMap(List::stream).collect(Collectors.toList());
  }
}
