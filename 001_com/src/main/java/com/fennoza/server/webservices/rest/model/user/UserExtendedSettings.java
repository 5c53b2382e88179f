/*
 * Per-user account flags: disabled, locked, inactive and reset required, plus three sign-in
 * settings. Each one is a plain boolean with a getter and a setter.
 */
package com.fennoza.server.webservices.rest.model.user;

public class UserExtendedSettings {
    /**
     * All fields are primitive, so a new instance reports every flag false until a setter runs.
     */
    private boolean accountDisabled;
    private boolean accountLocked;
    private boolean accountInactive;
    private boolean passwordResetRequired;
    private boolean serverSingleSignIn;
    private boolean multiSignIn;
    private boolean singleSignInLocked;

    public boolean isAccountDisabled() {
        return accountDisabled;
    }

    public void setAccountDisabled(boolean accountDisabled) {
        this.accountDisabled = accountDisabled;
    }

    public boolean isAccountLocked() {
        return accountLocked;
    }

    public void setAccountLocked(boolean accountLocked) {
        this.accountLocked = accountLocked;
    }

    public boolean isAccountInactive() {
        return accountInactive;
    }

    public void setAccountInactive(boolean accountInactive) {
        this.accountInactive = accountInactive;
    }

    public boolean isPasswordResetRequired() {
        return passwordResetRequired;
    }

    public void setPasswordResetRequired(boolean passwordResetRequired) {
        this.passwordResetRequired = passwordResetRequired;
    }

    /**
     * serverSingleSignIn, multiSignIn and singleSignInLocked are independent fields. Nothing here
     * keeps them consistent with one another.
     */
    public void setServerSingleSignIn(boolean value){
        this.serverSingleSignIn = value;
    }

    public boolean isServerSingleSignIn(){
        return this.serverSingleSignIn;
    }

    public boolean isMultiSignIn(){
        return this.multiSignIn;
    }

    public void setMultiSignIn(boolean value){
        this.multiSignIn = value;
    }

    public void setSingleSignInLocked(boolean value){
        this.singleSignInLocked = value;
    }

    /**
     * Named get rather than is. JavaBeans-style tools such as Jackson still map it to the property
     * singleSignInLocked.
     */
    public boolean getSingleSignInLocked(){
        return this.singleSignInLocked;
    }

}
