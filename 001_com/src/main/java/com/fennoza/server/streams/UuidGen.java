/*
 * Derives a name-based stream UUID from an endpoint string within the given namespace, so the same
 * pair always gives the same UUID.
 */
package com.fennoza.server.streams;

import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.NameBasedGenerator;

import java.util.UUID;

public class UuidGen {

    public static UUID generateStreamUuid(final String localEndpoint, UUID namespace) {
        NameBasedGenerator generator = Generators.nameBasedGenerator(namespace, null);
        return generator.generate(localEndpoint);
    }
}
