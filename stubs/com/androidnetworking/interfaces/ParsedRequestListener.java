/*
 * Stand-in for Fast Android Networking's ParsedRequestListener (com.amitshekhar.android:android-networking).
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface ParsedRequestListener<T> {
    void onResponse(T response);

    void onError(ANError anError);
}
