/*
 * Holds the settings for account-management emails: an enabled flag, multipart mail templates for
 * new users, password resets and email changes, and five token timing values. It is a plain bean
 * of getters and setters over wrapper-typed fields. Every field starts as null, so callers must
 * handle null for any value that was never set. The copy constructor gives a second object that
 * shares its template instances with the source.
 */
package com.fennoza.server.webservices.rest.model;

public class AccountManagementEmails {

    private Boolean enabled;
    private MultipartMailTemplate newUserTemplate;
    private MultipartMailTemplate passwordResetTemplate;
    private MultipartMailTemplate emailChangedTemplate;

    private Long firstTokenValidityPeriodNewUser;
    private Long firstTokenRenewThresholdNewUser;
    private Long firstTokenValidityPeriodPasswordReset;
    private Long firstTokenRenewThresholdPasswordReset;
    private Long secondTokenValidityPeriod;

    /**
     * Leaves every field null; setters fill it in afterwards.
     */
    public AccountManagementEmails() {
    }

    /**
     * Copies the enabled flag and the templates only; token periods are not copied.
     */
    public AccountManagementEmails(AccountManagementEmails that) {
        enabled = that.enabled;
        // Assigns references, so the copy and the source point at the same template instances
        // rather than separate duplicates.
        newUserTemplate = that.newUserTemplate;
        passwordResetTemplate = that.passwordResetTemplate;
        emailChangedTemplate = that.emailChangedTemplate;
    }

    /**
     * Returns the wrapper Boolean, so unboxing it throws NullPointerException when enabled was
     * never set.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public MultipartMailTemplate getNewUserTemplate() {
        return newUserTemplate;
    }

    public void setNewUserTemplate(MultipartMailTemplate newUserTemplate) {
        this.newUserTemplate = newUserTemplate;
    }

    public MultipartMailTemplate getPasswordResetTemplate() {
        return passwordResetTemplate;
    }

    public void setPasswordResetTemplate(MultipartMailTemplate passwordResetTemplate) {
        this.passwordResetTemplate = passwordResetTemplate;
    }

    public MultipartMailTemplate getEmailChangedTemplate() {
        return emailChangedTemplate;
    }

    public void setEmailChangedTemplate(MultipartMailTemplate emailChangedTemplate) {
        this.emailChangedTemplate = emailChangedTemplate;
    }

    public Long getFirstTokenValidityPeriodNewUser() {
        return firstTokenValidityPeriodNewUser;
    }

    public void setFirstTokenValidityPeriodNewUser(Long firstTokenValidityPeriodNewUser) {
        this.firstTokenValidityPeriodNewUser = firstTokenValidityPeriodNewUser;
    }

    public Long getFirstTokenRenewThresholdNewUser() {
        return firstTokenRenewThresholdNewUser;
    }

    public void setFirstTokenRenewThresholdNewUser(Long firstTokenRenewThresholdNewUser) {
        this.firstTokenRenewThresholdNewUser = firstTokenRenewThresholdNewUser;
    }

    public Long getFirstTokenValidityPeriodPasswordReset() {
        return firstTokenValidityPeriodPasswordReset;
    }

    public void setFirstTokenValidityPeriodPasswordReset(Long firstTokenValidityPeriodPasswordReset) {
        this.firstTokenValidityPeriodPasswordReset = firstTokenValidityPeriodPasswordReset;
    }

    public Long getFirstTokenRenewThresholdPasswordReset() {
        return firstTokenRenewThresholdPasswordReset;
    }

    public void setFirstTokenRenewThresholdPasswordReset(Long firstTokenRenewThresholdPasswordReset) {
        this.firstTokenRenewThresholdPasswordReset = firstTokenRenewThresholdPasswordReset;
    }

    public Long getSecondTokenValidityPeriod() {
        return secondTokenValidityPeriod;
    }

    public void setSecondTokenValidityPeriod(Long secondTokenValidityPeriod) {
        this.secondTokenValidityPeriod = secondTokenValidityPeriod;
    }
}
