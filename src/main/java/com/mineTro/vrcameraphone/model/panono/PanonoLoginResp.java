package com.mineTro.vrcameraphone.model.panono;

/**
 * The Panono cloud's answer to a sign-in; the token authorises later calls ("token " + it).
 */
public class PanonoLoginResp {
    private String auth_token;

    public String getAuth_token() {
        return auth_token;
    }
}
