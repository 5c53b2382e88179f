/*
 * Collects validation messages in a set, so a repeated message is kept only once, and the licence
 * counts as valid only while the set is empty.
 */
package com.fennoza.utils.rlm;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ValidationResult {
  private Set<String> m_validationMsgs = new HashSet<>();
  
  public boolean isLicenseValid() {
    return m_validationMsgs.isEmpty();
  }
  
  /**
   * Returns the live set, so any change the caller makes shows up in this result.
   */
  public Set<String> getValidationMsgs() {
    return m_validationMsgs;
  }
  
  public void setValidationMsgs(Set<String> validationMsgs) {
    m_validationMsgs = validationMsgs;
  }
  
  public void appendValidationMessages(Collection<String> validationMsgs) {
    m_validationMsgs.addAll(validationMsgs);
  }
  
  public void appendValidationMessage(String validationMsg) {
    m_validationMsgs.add(validationMsg);
  }
}
