/*
 * Validates a policy's name and description using the shared rules in AbstractValidationService
 * and returns the combined error codes. An empty list means the policy passed.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.webservices.rest.service.PolicyValidationService;

import java.util.List;

public class PolicyValidationServiceImpl extends AbstractValidationService implements PolicyValidationService {
  /**
   * Upper bound on policy name length, used in place of the default maximum.
   */
  private static final int MAX_POLICY_NAME_LENGTH = 64;

  public PolicyValidationServiceImpl(ServerSettingDAO serverSettingDAO) {
    super(serverSettingDAO);
  }

  @Override
  public List<String> validatePolicy(Policy policy) {
    // The description is checked with the same rule as a comment.
    return concat(
      validateName(policy.getName(), DEFAULT_MIN_NAME_LENGTH, MAX_POLICY_NAME_LENGTH),
      validateComment(policy.getDescription())
    );
  }
}
