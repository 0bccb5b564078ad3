/*
 * Stand-in for Google Sign-In's account picker activity (com.google.android.gms:play-services-auth):
 * it answers at once with the account of the system property vrcamera.google.account (RESULT_OK), or
 * RESULT_CANCELED when none is set. See com.google.android.gms.auth.api.Auth.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    static final String EXTRA_ACCOUNT = "googleSignInAccount";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = System.getProperty("vrcamera.google.account");
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
        }
        finish();
    }
}
