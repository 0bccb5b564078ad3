/*
 * Stand-in for Google Play services' GoogleAuthUtil (com.google.android.gms:play-services-auth):
 * an OAuth access token for the signed-in stand-in Google account, the "accessToken" of the system
 * property vrcamera.google.account (see com.google.android.gms.auth.api.Auth), or, without one, a
 * token naming the account's email; another account fails with GoogleAuthException. Blocking: call it
 * off the main thread.
 */
package com.google.android.gms.auth;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        String json = System.getProperty("vrcamera.google.account");
        if (json == null) {
            throw new IOException("no Google account");
        }
        try {
            JSONObject account = new JSONObject(json);
            if (accountName != null && !accountName.equals(account.optString("email"))) {
                throw new GoogleAuthException("unknown Google account " + accountName);
            }
            return account.optString("accessToken", "standin-" + account.optString("email"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
