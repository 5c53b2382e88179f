/*
 * Jackson type token that captures List<StreamInput>, so a JSON array can be read with its element
 * type kept; it also holds the given ControlSession.
 */
package com.fennoza.server.controller;

import com.fennoza.server.data.model.bean.StreamInput;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

class StreamInputListTypeReference3 extends TypeReference<List<StreamInput>> {
    final ControlSession controlSession;

    StreamInputListTypeReference3(ControlSession controlSession) {
        this.controlSession = controlSession;
    }
}
