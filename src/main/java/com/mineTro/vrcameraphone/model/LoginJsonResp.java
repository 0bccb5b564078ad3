package com.mineTro.vrcameraphone.model;

import com.mineTro.vrcameraphone.model.users.Headquarter;

/**
 * The server's answer to a login (by email and password, or by session token): the user's id, the
 * session token that later requests carry, the account type and the user's enterprise, if any.
 */
public class LoginJsonResp {
    String objectId;
    String sessionToken;
    String userType;
    Headquarter headquarter;

    public String getObjectId() {
        return objectId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getUserType() {
        return userType;
    }

    public Headquarter getHeadquarter() {
        return headquarter;
    }
}
