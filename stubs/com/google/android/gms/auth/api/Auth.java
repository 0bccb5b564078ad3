/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which is not served here.
 * Google sign-in is not rebuilt: the sign-in activity of the stand-in (SignInActivity) signs in the
 * account given by the system property vrcamera.google.account, a JSON object
 * {"id", "email", "name"[, "photoUrl", "accessToken"]}. The id token is an unsigned JWT whose payload
 * holds sub (the id), email and name, as a Google id token does.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
