/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which is not
 * served on Maven Central: the request builders the app uses, on top of okhttp3 and Gson. Requests
 * run on a background thread; listeners are called on the main thread. An answer that is not 2xx,
 * or a failed connection, goes to onError as an ANError (with the answer's body, or no body).
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    private static OkHttpClient client = new OkHttpClient();

    public static void initialize(Context context) {
        client = new OkHttpClient();
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
