/*
 * Returns a new random version 4 UUID on each call, holding no state.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.server.webservices.rest.service.UniqueIDService;

import java.util.UUID;

public class UniqueIDServiceImpl implements UniqueIDService
{

    @Override
    public UUID get() {
        return UUID.randomUUID();
    }

}
