/*
 * Holds which encoders and domains use something, as short entries, plus counts of the encoders
 * and domains that are not listed. Every field starts null and is filled only through its setter,
 * and the class adds no logic of its own.
 */
package com.fennoza.server.webservices.rest.model.policies;

import com.fennoza.server.webservices.rest.model.RBACPrincipalID;
import com.fennoza.server.webservices.rest.model.domain.DomainInfo;

import java.util.Collection;

public class UsedByInfo {

    private Collection<RBACPrincipalID> encoders;
    private Collection<DomainInfo> domains;
    /**
     * Integer rather than int, so an unset count stays null instead of reading as zero.
     */
    private Integer invisibleEncoders;
    private Integer invisibleDomains;

    /**
     * Lets a mapper or caller create the object first and fill it through the setters.
     */
    public UsedByInfo() {

    }

    public Collection<RBACPrincipalID> getEncoders() {
        return encoders;
    }

    public void setEncoders(Collection<RBACPrincipalID> encoders) {
        this.encoders = encoders;
    }

    public Collection<DomainInfo> getDomains() {
        return domains;
    }

    public void setDomains(Collection<DomainInfo> domains) {
        this.domains = domains;
    }

    public Integer getInvisibleEncoders() {
        return invisibleEncoders;
    }

    public void setInvisibleEncoders(Integer invisibleEncoders) {
        this.invisibleEncoders = invisibleEncoders;
    }

    public Integer getInvisibleDomains() {
        return invisibleDomains;
    }

    public void setInvisibleDomains(Integer invisibleDomains) {
        this.invisibleDomains = invisibleDomains;
    }

}
