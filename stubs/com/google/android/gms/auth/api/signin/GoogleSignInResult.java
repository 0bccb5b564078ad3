/*
 * Stand-in for Google Sign-In's GoogleSignInResult (com.google.android.gms:play-services-auth).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Success depends only on a non-null account here, while the real result also carries a Status
     * from getStatus().
     */
    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
