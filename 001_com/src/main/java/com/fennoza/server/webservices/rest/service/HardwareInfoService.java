package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.webservices.rest.model.hardware.AnonymousHardwareInfo;

/**
 * Only the anonymised view is exposed. No method here returns the full hardware details.
 */
public interface HardwareInfoService {

    /**
     * Get hardware info from computer; excluding sensitive information
     * @return non-sensitive hardware info
     */
    AnonymousHardwareInfo getAnonymousInfo();
}
