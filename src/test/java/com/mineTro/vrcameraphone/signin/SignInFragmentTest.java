/*
 * Drives account flows from a fresh app start against the test server, through AppDriver and
 * ServerAccounts. Each test checks toasts, alert dialogs, the current screen name and the static
 * state in UserData and Globals. Social sign-in is supplied through the vrcamera.facebook.account
 * and vrcamera.google.account system properties, which are set before the app starts and cleared
 * in finally blocks. The helpers at the end are signUp, awaitToast, awaitDialog and
 * clickLatestDialog. The dialog and toast helpers read only the latest shadow dialog or toast, so
 * each check has to follow the action that produces it.
 */
package com.mineTro.vrcameraphone.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.SignInActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.OccupationActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.helpers.Utils;
import com.mineTro.vrcameraphone.testing.AppDriver;
import com.mineTro.vrcameraphone.testing.ServerAccounts;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.UUID;

import okhttp3.OkHttpClient;

/** The account jobs from the app's start: sign-in, sign-up, forgotten password, verification mail. */
@RunWith(RobolectricTestRunner.class)
public class SignInFragmentTest {
    @BeforeClass
    public static void server() {
        // Runs once for the class, before any test, because the tests create and sign in accounts
        // on the server.
        AppDriver.server();
    }

    @Test
    public void signInLoadsProfileLivePlanAndOccupationPickerThenSignsInAgainAtNextStart() throws Exception {
        MainActivity activity = AppDriver.signedInApp();

        // The profile and its plan load asynchronously after sign-in, so the checks below wait for
        // both.
        AppDriver.await(() -> UserData.profile != null && UserData.profile.getPlan() != null);
        // Later requests carry the user id header, which equals the profile id, and a token
        // header.
        assertEquals(UserData.profile.getObjectId(), Globals.headerMap.get("mineTro-User-Id"));
        assertNotNull(Globals.headerMap.get("mineTro-Token"));
        // The device is subscribed to a messaging topic named after the profile's country.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(UserData.profile.getCountry()));
        assertTrue(UserData.profile.getExpiredAt() > System.currentTimeMillis());
        // After a first sign-in, the app starts the occupation picker.
        assertEquals(OccupationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second start with no intent goes straight to the main tab, so the session survives the
        // restart.
        MainActivity next = AppDriver.start(null);
        AppDriver.awaitScreen(next, "MainTabFragment");
    }

    @Test
    public void wrongPasswordUnknownAccountFacebookAccountAndNoNetworkGetTheAppsMessages() throws Exception {
        String email = ServerAccounts.newVerifiedAccount();
        MainActivity activity = AppDriver.start(null);
        AppDriver.skipGuide(activity);

        AppDriver.type(activity, R.id.usernameInput, email);
        AppDriver.type(activity, R.id.passwdInput, "wrong-password");
        AppDriver.click(activity, R.id.loginBtn);
        // A known address with a wrong password gets err_login_input.
        awaitToast(activity.getString(R.string.err_login_input));

        AppDriver.type(activity, R.id.usernameInput, "nobody-" + UUID.randomUUID() + "@example.com");
        AppDriver.type(activity, R.id.passwdInput, ServerAccounts.PASSWORD);
        AppDriver.click(activity, R.id.loginBtn);
        // An unknown address gets errUserNotExist.
        awaitToast(activity.getString(R.string.errUserNotExist));

        String facebookEmail = "fb-" + UUID.randomUUID() + "@example.com";
        // A Facebook account is created on the server with a token built from the address; the
        // sign-up is sent with an empty session.
        String token = new AccessToken(new JSONObject().put("id", facebookEmail).put("email", facebookEmail)).getToken();
        AppDriver.post("", "api/v2/users/signup/", "token", token, "tokenType", "facebook", "name", "F", "country", "TW");
        AppDriver.type(activity, R.id.usernameInput, facebookEmail);
        // The password field still holds PASSWORD from before, so only the address changes for
        // this attempt.
        AppDriver.click(activity, R.id.loginBtn);
        awaitToast(activity.getString(R.string.account_already_signed_by_facebook));

        // AndroidNetworking's static client is swapped for one whose DNS lookup always throws
        // UnknownHostException, to simulate no network.
        Field client = AndroidNetworking.class.getDeclaredField("client");
        client.setAccessible(true);
        OkHttpClient online = AndroidNetworking.getClient();
        client.set(null, online.newBuilder().dns(host -> {
            throw new UnknownHostException(host);
        }).build());
        try {
            AppDriver.type(activity, R.id.passwdInput, ServerAccounts.PASSWORD);
            AppDriver.click(activity, R.id.loginBtn);
            awaitToast(activity.getString(R.string.err_network));
        } finally {
            // The online client is restored in finally, so later steps and tests have network
            // again.
            client.set(null, online);
        }
        assertFalse(Utils.isProgressDialogShow());
        // After the network error the progress dialog is closed and the app stays on the sign-in
        // screen.
        assertEquals("SignInFragment", activity.getCurrentFragment());
    }

    @Test
    public void signUpByEmailThenAnUnverifiedSignInOffersToResendTheMail() {
        String email = "new-" + UUID.randomUUID() + "@example.com";
        MainActivity activity = signUp(email);
        AppDriver.awaitScreen(activity, "SignInFragment");
        assertEquals(activity.getString(R.string.sign_suc), ShadowToast.getTextOfLatestToast());
        // Sign-up returns to the sign-in screen with the new address already filled in.
        assertEquals(email, ((EditText) AppDriver.view(activity, R.id.usernameInput)).getText().toString());

        AppDriver.type(activity, R.id.passwdInput, ServerAccounts.PASSWORD);
        AppDriver.click(activity, R.id.loginBtn);
        // An unverified account gets a dialog, and its positive button resends the verification
        // mail.
        awaitDialog(activity.getString(R.string.err_login_verifiy_not_yet));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        awaitToast(activity.getString(R.string.suc_resend_passwd));
    }

    @Test
    public void signUpWithAnAccountInUseShowsTheAccountUsedAlert() throws Exception {
        MainActivity activity = signUp(ServerAccounts.newVerifiedAccount());
        // An address that already has an account gets the account-used alert instead of signing
        // up.
        awaitDialog(activity.getString(R.string.alert_body_signup_account_used));
    }

    @Test
    public void forgottenPasswordMailsTheResetLinkAndRefusesAnUnknownAddress() throws Exception {
        String email = ServerAccounts.newVerifiedAccount();
        MainActivity activity = AppDriver.start(null);
        AppDriver.skipGuide(activity);
        // The unknown address is typed on the sign-in screen before moving to the
        // forgotten-password screen.
        AppDriver.type(activity, R.id.usernameInput, "nobody-" + UUID.randomUUID() + "@example.com");
        AppDriver.click(activity, R.id.forgetPasswdBtn);
        AppDriver.awaitScreen(activity, "ForgetPasswdFragment");
        AppDriver.click(activity, R.id.sendBtn);
        // Sending an unknown address gets the err_forgetpasswd_8008_message toast.
        awaitToast(activity.getString(R.string.err_forgetpasswd_8008_message));

        AppDriver.type(activity, R.id.mailEditText, email);
        AppDriver.click(activity, R.id.sendBtn);
        AppDriver.awaitScreen(activity, "SignInFragment");
        assertEquals(activity.getString(R.string.suc_reset_passwd), ShadowToast.getTextOfLatestToast());
        // The sent mail contains the /portal/reset path.
        assertTrue(ServerAccounts.mailbox(email).contains("/portal/reset"));
    }

    @Test
    public void aNewFacebookAccountSignsUpWithItsCountryThroughPickCountry() {
        String id = UUID.randomUUID().toString();
        System.setProperty("vrcamera.facebook.account",
                "{\"id\":\"" + id + "\",\"name\":\"Fay Book\",\"email\":\"fb-" + id + "@example.com\"}");
        try {
            MainActivity activity = AppDriver.start(null);
            AppDriver.skipGuide(activity);
            AppDriver.click(activity, R.id.facebookLayout);
            AppDriver.awaitScreen(activity, "PickCountryFragment");
            // The country picker greets the Facebook account by the name from the property.
            assertEquals("Hi, Fay Book", ((TextView) AppDriver.view(activity, R.id.tvHi)).getText().toString());

            shadowOf(activity).clickMenuItem(R.id.done);
            AppDriver.awaitScreen(activity, "MainTabFragment");
            // The profile's username is the Facebook address, which shows the new account was
            // signed up.
            AppDriver.await(() -> UserData.profile != null && ("fb-" + id + "@example.com").equals(UserData.profile.getUsername()));
        } finally {
            System.clearProperty("vrcamera.facebook.account");
        }
    }

    @Test
    public void aGoogleAccountSignsUpThenSignsInAgainAtTheNextStart() {
        String id = UUID.randomUUID().toString();
        System.setProperty("vrcamera.google.account",
                "{\"id\":\"" + id + "\",\"name\":\"Gus Gle\",\"email\":\"g-" + id + "@example.com\"}");
        // The Facebook property is set as well, because this test goes through the Facebook path
        // first and then backs out.
        System.setProperty("vrcamera.facebook.account",
                "{\"id\":\"" + id + "\",\"name\":\"Fay Book\",\"email\":\"fb-" + id + "@example.com\"}");
        try {
            MainActivity activity = AppDriver.start(null);
            AppDriver.skipGuide(activity);
            AppDriver.click(activity, R.id.facebookLayout);
            AppDriver.awaitScreen(activity, "PickCountryFragment");
            activity.onBackPressed();
            AppDriver.awaitScreen(activity, "SignInFragment");
            AppDriver.click(activity, R.id.googleLayout);
            // The Google sign-in activity is completed with no result changes, and the flow
            // continues to the country picker.
            AppDriver.completeStarted(activity, SignInActivity.class, null);
            AppDriver.awaitScreen(activity, "PickCountryFragment");
            assertEquals("Hi, Gus Gle", ((TextView) AppDriver.view(activity, R.id.tvHi)).getText().toString());
            shadowOf(activity).clickMenuItem(R.id.done);
            AppDriver.awaitScreen(activity, "MainTabFragment");

            MainActivity next = AppDriver.start(null);
            // At the next start the Google sign-in activity is completed again, and the app
            // reaches the main tab as the same account.
            AppDriver.completeStarted(next, SignInActivity.class, null);
            AppDriver.awaitScreen(next, "MainTabFragment");
            AppDriver.await(() -> ("g-" + id + "@example.com").equals(UserData.profile.getUsername()));
        } finally {
            System.clearProperty("vrcamera.google.account");
            System.clearProperty("vrcamera.facebook.account");
        }
    }

    @Test
    public void aDeepLinkSignsInItsSessionOffersToSwitchAccountAndOpensTheEnterpriseTour() throws Exception {
        // signIn returns the session token at index 0 and the user id at index 1.
        String[] b = ServerAccounts.signIn(ServerAccounts.newVerifiedAccount());
        String productNumber = "P-" + UUID.randomUUID();
        AppDriver.post(b[0], "api/v2/buildings", "name", "Showroom", "productNumber", productNumber);

        MainActivity activity = AppDriver.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("vrcameraphone://login?sessionToken=" + b[0] + "&action=enterprise&buildingId=" + productNumber)));
        AppDriver.click(activity, R.id.guideStart);
        AppDriver.awaitScreen(activity, "BuildingDetailFragment");
        // The link's session becomes the signed-in profile.
        assertEquals(b[1], UserData.profile.getObjectId());

        String[] c = ServerAccounts.signIn(ServerAccounts.newVerifiedAccount());
        // Clearing deeplinkAction makes the second link a plain login rather than an enterprise
        // action.
        Globals.deeplinkAction = null;
        AppDriver.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vrcameraphone://login?sessionToken=" + c[0])));
        // A link with another account's session asks whether to switch; the positive button signs
        // in as that account.
        awaitDialog(activity.getString(R.string.switch_account_hint));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        AppDriver.await(() -> UserData.profile != null && c[1].equals(UserData.profile.getObjectId()));
        AppDriver.awaitScreen(activity, "MainTabFragment");
    }

    @Test
    public void aDeepLinkWithABadSessionClosesTheFullScreenLoading() {
        MainActivity activity = AppDriver.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("vrcameraphone://login?sessionToken=bogus&action=enterprise&buildingId=P-1")));
        AppDriver.click(activity, R.id.guideStart);
        awaitToast("Invalid session token");
        // With a bad session, the error toast appears and the full-screen loading dialog is no
        // longer shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** From the app's start, opens the sign-up screen and sends it the address with PASSWORD. */
    private static MainActivity signUp(String email) {
        MainActivity activity = AppDriver.start(null);
        AppDriver.skipGuide(activity);
        AppDriver.click(activity, R.id.signBtn);
        // A dialog opened by the sign-in screen's sign-up button is confirmed before the sign-up
        // screen opens.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        AppDriver.awaitScreen(activity, "SignUpFragment");
        AppDriver.type(activity, R.id.mailEditText, email);
        AppDriver.type(activity, R.id.passwdEditText, ServerAccounts.PASSWORD);
        // The same view id sends the form on the sign-up screen.
        AppDriver.click(activity, R.id.signBtn);
        return activity;
    }

    static void awaitToast(String text) {
        // Compares only the latest toast, so an earlier toast with the same text does not count.
        AppDriver.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void awaitDialog(String message) {
        // String.valueOf turns a null message into "null" instead of throwing, so the wait just
        // keeps polling.
        AppDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    public static void clickLatestDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Throws if no alert dialog has been shown, because getLatestAlertDialog then returns
        // null.
        dialog.getButton(button).performClick();
        AppDriver.await(() -> true);
    }
}
