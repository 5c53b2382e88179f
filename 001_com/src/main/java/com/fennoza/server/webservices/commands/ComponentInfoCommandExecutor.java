/*
 * Exposes the shared component info query under its own name; the request goes out as version 201,
 * and errors surface as TVICommandException.
 */
package com.fennoza.server.webservices.commands;

import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.server.controller.InternalControlSession;

public class ComponentInfoCommandExecutor extends CommandExecutor {

    public ComponentInfo getComponentInfo(final InternalControlSession session, final String encoderName) {
        return super.getEncoderComponentInfo(session, encoderName);
    }
}
