/*
 * Holds the result of a token check: whether the user exists, plus the user's register type and
 * user type. Each field has a plain getter and setter.
 */
package com.mineTro.vrcameraphone.model.users;

public class CheckToken {
    /**
     * userExist defaults to false, so a result in which it was never set reads as no existing
     * user.
     */
    boolean userExist;
    String registerType;
    String userType;

    public String getRegisterType() {
        return registerType;
    }

    public void setRegisterType(String registerType) {
        this.registerType = registerType;
    }

    public boolean isUserExist() {
        return userExist;
    }

    public void setUserExist(boolean userExist) {
        this.userExist = userExist;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
