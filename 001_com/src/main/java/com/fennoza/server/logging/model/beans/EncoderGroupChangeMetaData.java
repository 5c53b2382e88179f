/*
 * Encoder change record that also names the group involved. The group principal must be non-null,
 * because its name is read directly. Equals and hashCode are inherited, so the group name takes no
 * part in equality.
 */
package com.fennoza.server.logging.model.beans;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import java.util.Collection;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

public class EncoderGroupChangeMetaData extends EncoderChangeMetaData {

    private final String group;

    public EncoderGroupChangeMetaData( final String operation, final Collection<RBACPrincipal> encoders, final RBACPrincipal group, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        super( operation, encoders, principal, request );
        this.group = group.getName();
    }

    public String getGroup() {
        return group;
    }

}
