/*
 * Stand-in for Google Play services' GoogleAuthException (com.google.android.gms:play-services-auth):
 * GoogleAuthUtil.getToken fails with it when the account can't be authorised.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
