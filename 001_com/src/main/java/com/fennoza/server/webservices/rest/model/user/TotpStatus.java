/*
 * JSON-bound TOTP state for a user: whether the user is enrolled, a mode held as a string, and a
 * reset flag.
 */
package com.fennoza.server.webservices.rest.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TotpStatus {

    private boolean enrolled;

    /**
     * A null or empty mode is left out of the output under NON_EMPTY. The two primitive flags
     * default to false.
     */
    private String mode;

    private boolean reset;

    public boolean isEnrolled(){
        return this.enrolled;
    }
    public void setEnrolled(boolean enrolled){
        this.enrolled = enrolled;
    }
    public String getMode(){
        return this.mode;
    }
    public void setMode(String mode){
        this.mode = mode;
    }
    public boolean isReset(){
        return this.reset;
    }
    public void setReset(boolean reset){
        this.reset = reset;
    }
}
