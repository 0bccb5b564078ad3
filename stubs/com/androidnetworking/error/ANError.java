/*
 * Stand-in for Fast Android Networking's ANError (com.amitshekhar.android:android-networking): the
 * server's error answer (code and body), or a connection failure (code 0, no body).
 */
package com.androidnetworking.error;

import com.google.gson.Gson;

public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;

    public ANError(int errorCode, String errorBody, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    /** The body read as a T with Gson, or null if it is not one. */
    public <T> T getErrorAsObject(Class<T> objectClass) {
        try {
            return new Gson().fromJson(errorBody, objectClass);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
