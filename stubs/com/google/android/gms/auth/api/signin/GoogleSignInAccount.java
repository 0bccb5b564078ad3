/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (com.google.android.gms:play-services-auth): the
 * stand-in account (see com.google.android.gms.auth.api.Auth).
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class GoogleSignInAccount {
    private final JSONObject account;

    GoogleSignInAccount(String json) {
        try {
            account = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getId() {
        return account.optString("id", null);
    }

    public String getEmail() {
        return account.optString("email", null);
    }

    public String getDisplayName() {
        return account.optString("name", null);
    }

    public Uri getPhotoUrl() {
        String url = account.optString("photoUrl", null);
        return url == null ? null : Uri.parse(url);
    }

    /**
     * Unlike Google Sign-In, which returns null unless the sign-in options asked for an ID token,
     * this stub always builds one.
     */
    public String getIdToken() {
        JSONObject claims = new JSONObject();
        try {
            claims.put("sub", getId()).put("email", getEmail()).put("name", getDisplayName());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags) + ".";
    }
}
