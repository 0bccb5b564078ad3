/*
 * Stand-in for Fast Android Networking's ANResponse (com.amitshekhar.android:android-networking): the
 * answer of a request run on the calling thread (null when the connection failed).
 */
package com.androidnetworking.common;

import okhttp3.Response;

public class ANResponse<T> {
    private final Response okHttpResponse;

    ANResponse(Response okHttpResponse) {
        this.okHttpResponse = okHttpResponse;
    }

    public Response getOkHttpResponse() {
        return okHttpResponse;
    }
}
