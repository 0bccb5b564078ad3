/*
 * Stand-in for the Facebook SDK's AccessToken (com.facebook.android:facebook-login). Facebook
 * sign-in is not rebuilt: the stand-in signs in the account given by the system property
 * vrcamera.facebook.account, a JSON object {"id", "name", "email"}. The token is an unsigned JWT
 * whose payload holds sub (the id), email and name, so that the stand-in server can tell who it is.
 */
package com.facebook;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final long expires;
    final JSONObject account;

    /** A token of the given stand-in account, valid for 60 days. */
    public AccessToken(JSONObject account) {
        this.account = account;
        this.expires = System.currentTimeMillis() + 60L * 24 * 3600 * 1000;
        JSONObject claims = new JSONObject();
        try {
            claims.put("sub", account.optString("id")).put("email", account.optString("email"))
                    .put("name", account.optString("name"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        this.token = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags) + ".";
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
