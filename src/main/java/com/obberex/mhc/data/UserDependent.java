/*
 * Holds one invited dependent: the ID, email address, the date the invitation email was sent, the
 * name, and whether sign-up is complete. The string fields stay null until their setters run, and
 * signUpComplete starts as false.
 */
package com.obberex.mhc.data;

/**
 * A dependent invited by the user, filled in by callers through the setters.
 */
public class UserDependent {
    String dependentID;
    String emailAddress;
    String emailSentDate;
    String name;
    boolean signUpComplete = false;

    public String getDependentID() {
        return dependentID;
    }

    public void setDependentID(String dependentID) {
        this.dependentID = dependentID;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailSentDate() {
        return emailSentDate;
    }

    public void setEmailSentDate(String emailSentDate) {
        this.emailSentDate = emailSentDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSignUpComplete() {
        return signUpComplete;
    }

    public void setSignUpComplete(boolean signUpComplete) {
        this.signUpComplete = signUpComplete;
    }
}
