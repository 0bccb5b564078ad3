/*
 * Stand-in for Google Sign-In's GoogleSignInApi (com.google.android.gms:play-services-auth): see
 * com.google.android.gms.auth.api.Auth. The sign-in intent starts SignInActivity, which answers with
 * the account of the setting; the stand-in keeps no signed-in state, so signOut has nothing to clear.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInApi {
    public Intent getSignInIntent(Context context) {
        return new Intent(context, SignInActivity.class);
    }

    public void signOut(Context context) {
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String json = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_ACCOUNT);
        return new GoogleSignInResult(json == null ? null : new GoogleSignInAccount(json));
    }
}
