package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.cams.data.AlarmAction;

import java.util.List;

/**
 * Service to retrieve the configured alarm actions for a given alarm on a given
 * encoder, evaluating the user's permissions in doing so.
 */
public interface AlarmActionsService {

    /**
     * Get the alarm actions defined for the given encoder and alarm type, evaluating reading permissions as necessary.
     *
     * @param encoderId The encoder's ID
     * @param alarmType the alarm type ID
     * @return The actions available to the user
     */
    List<AlarmAction> getActionsForEncoder(String encoderId, String alarmType);
}
