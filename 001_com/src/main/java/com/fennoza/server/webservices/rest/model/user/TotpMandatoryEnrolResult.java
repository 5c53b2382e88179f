/*
 * Result of a mandatory TOTP enrolment step, built through one of two constructors. Jackson
 * serializes it and leaves out null and empty fields.
 */
package com.fennoza.server.webservices.rest.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TotpMandatoryEnrolResult {

    private TotpEnrol totpEnrol;

    private String token;

    private Integer sessionEndIn;

    private String user;

    /**
     * Enrolment-only form: token and sessionEndIn stay null and user is the empty string, so under
     * NON_EMPTY all three drop out of the JSON and totpEnrol remains.
     */
    public TotpMandatoryEnrolResult(TotpEnrol totpEnrol){
        this.totpEnrol = totpEnrol;
        this.token = null;
        this.user = "";
    }

    /**
     * Full form: the int sessionEndIn is boxed here, so it is never null, unlike with the
     * one-argument constructor.
     */
    public TotpMandatoryEnrolResult(TotpEnrol totpEnrol, String user, String token, int sessionEndIn){
        this.totpEnrol = totpEnrol;
        this.user = user;
        this.token = token;
        this.sessionEndIn = sessionEndIn;
    }

    public TotpEnrol getTotpEnrol(){
        return this.totpEnrol;
    }

    public void setTotpEnrol(TotpEnrol totpEnrol){
        this.totpEnrol = totpEnrol;
    }

    public String getToken(){
        return this.token;
    }

    public void setToken(String token){
        this.token = token;
    }

    public String getUser(){
        return this.user;
    }

    public void setUser(String user){
        this.user = user;
    }

    public Integer getSessionEndIn() {
        return this.sessionEndIn;
    }

    public void setSessionEndIn(Integer sessionEndIn) {
        this.sessionEndIn = sessionEndIn;
    }
}
