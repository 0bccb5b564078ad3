/*
 * Stand-in for the Facebook SDK's GraphRequest (com.facebook.android:facebook-login): the /me request
 * answers the requested fields of the signed-in stand-in account (see AccessToken), on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Unlike the Facebook SDK, which returns a GraphRequestAsyncTask and reports errors in the
     * response, this returns nothing, and a missing or expired token yields a null object.
     */
    public void executeAsync() {
        JSONObject me = null;
        if (token != null && !token.isExpired()) {
            me = new JSONObject();
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                try {
                    if (token.account.has(field.trim())) {
                        me.put(field.trim(), token.account.get(field.trim()));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        final JSONObject answer = me;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer, new GraphResponse()));
    }
}
