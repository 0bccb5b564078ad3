package com.mineTro.vrcameraphone.model.panono;

/**
 * The e-mail and password the user signs in to the Panono cloud with.
 */
public class PanonoAccountInfo {
    private String account;
    private String password;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
