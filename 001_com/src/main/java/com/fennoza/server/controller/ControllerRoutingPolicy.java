/*
 * Declares how a message, response or event is routed given the numeric ID of the session it came
 * from; each method returns a String.
 */
package com.fennoza.server.controller;

import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;

public interface ControllerRoutingPolicy {
    String routeMessage(Message message, int fromSessionId);

    String routeResponse(Response response, int fromSessionId);

    String routeEvent(EventWrapper event, int fromSessionID);
}
