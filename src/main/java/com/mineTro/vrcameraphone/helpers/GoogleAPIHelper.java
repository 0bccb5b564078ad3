package com.mineTro.vrcameraphone.helpers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.PanoramaSelectFragment;
import com.mineTro.vrcameraphone.R;

import java.io.IOException;

/**
 * Google services for MainActivity: sign-in with a Google account (the result comes back to
 * MainActivity.onActivityResult under request code 315), and the authorisation to publish photos to
 * Street View, whose access token is kept for the app's run until logout.
 */
public class GoogleAPIHelper {
    public static final int REQUEST_CODE_SIGN_IN = 315;
    static final String STREET_VIEW_SCOPE = "oauth2:https://www.googleapis.com/auth/streetviewpublish";
    private static String streetViewAccessToken;

    private final MainActivity activity;

    public GoogleAPIHelper(MainActivity activity) {
        this.activity = activity;
    }

    /** Starts the Google account sign-in; from names the screen that asked. */
    public void getSignInIntent(String from) {
        activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(activity), REQUEST_CODE_SIGN_IN);
    }

    public void signOut() {
        Auth.GoogleSignInApi.signOut(activity);
    }

    /** Forgets the Street View authorisation (at logout). */
    public void resetAuthState() {
        streetViewAccessToken = null;
    }

    /**
     * Whether the intent is the answer of an authorisation that went through the browser. The
     * authorisation here answers in-app, so no intent is one.
     */
    public boolean checkIntent(Intent intent) {
        return false;
    }

    /**
     * Gets the Street View access token, then opens the panorama picker (PanoramaSelectFragment) with
     * the bundle and the token under "accessToken". The bundle names the screen it comes from
     * ("fromFragment").
     */
    public void uploadToStreetView(final Bundle bundle) {
        if (streetViewAccessToken != null) {
            openPanoramaSelect(bundle);
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                streetViewAccessToken = GoogleAuthUtil.getToken(activity, null, STREET_VIEW_SCOPE);
                main.post(() -> openPanoramaSelect(bundle));
            } catch (IOException e) {
                main.post(() -> Toast.makeText(activity, activity.getString(R.string.err_network), Toast.LENGTH_LONG).show());
            } catch (UserRecoverableAuthException e) {
                main.post(() -> activity.startActivity(e.getIntent()));
            } catch (GoogleAuthException e) {
                main.post(() -> Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void openPanoramaSelect(Bundle bundle) {
        bundle.putString("accessToken", streetViewAccessToken);
        String from = bundle.getString("fromFragment", activity.getCurrentFragment());
        activity.switchContent(from, PanoramaSelectFragment.class.getSimpleName(), false, bundle);
    }
}
