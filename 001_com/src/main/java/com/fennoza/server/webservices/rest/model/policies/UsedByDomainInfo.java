/*
 * Describes a domain together with the encoders tied to it, reducing each encoder principal to a
 * short id-and-name entry. The constructor hands the domain principal to the parent class and maps
 * the encoder set into a list once.
 */
package com.fennoza.server.webservices.rest.model.policies;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.webservices.rest.model.RBACPrincipalID;
import com.fennoza.server.webservices.rest.model.domain.DomainInfo;

import java.util.List;
import java.util.SortedSet;
import java.util.stream.Collectors;

public class UsedByDomainInfo extends DomainInfo {

    private List<RBACPrincipalID> encoders;

    public UsedByDomainInfo(RBACPrincipal domain, SortedSet<RBACPrincipal> encoders) {
        super(domain);
        // The list keeps the sorted set's order, an empty set gives an empty list, and the set
        // must not be null.
        this.encoders = encoders.stream().map(encoder -> {
            RBACPrincipalID encoderShort = new RBACPrincipalID();
            encoderShort.setId(encoder.getUuid());
            encoderShort.setName(encoder.getName());
            return encoderShort;
        }).collect(Collectors.toList());
    }

    public List<RBACPrincipalID> getEncoders() {
        return encoders;
    }

    public void setEncoders(List<RBACPrincipalID> encoders) {
        this.encoders = encoders;
    }

}
