package com.mineTro.vrcameraphone.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.OccupationActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.testing.AppDriver;
import com.mineTro.vrcameraphone.testing.ServerAccounts;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** The account jobs from the app's start: sign-in, sign-up, forgotten password, verification mail. */
@RunWith(RobolectricTestRunner.class)
public class SignInFragmentTest {
    @BeforeClass
    public static void server() {
        AppDriver.server();
    }

    @Test
    public void signInLoadsProfileLivePlanAndOccupationPickerThenSignsInAgainAtNextStart() throws Exception {
        MainActivity activity = AppDriver.signedInApp();

        AppDriver.await(() -> UserData.profile != null && UserData.profile.getPlan() != null);
        assertEquals(UserData.profile.getObjectId(), Globals.headerMap.get("mineTro-User-Id"));
        assertNotNull(Globals.headerMap.get("mineTro-Token"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(UserData.profile.getCountry()));
        assertTrue(UserData.profile.getExpiredAt() > System.currentTimeMillis());
        assertEquals(OccupationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        MainActivity next = AppDriver.start(null);
        AppDriver.awaitScreen(next, "MainTabFragment");
    }

    @Test
    public void wrongPasswordAndUnknownAccountGetTheAppsMessages() throws Exception {
        String email = ServerAccounts.newVerifiedAccount();
        MainActivity activity = AppDriver.start(null);
        AppDriver.skipGuide(activity);

        AppDriver.type(activity, R.id.usernameInput, email);
        AppDriver.type(activity, R.id.passwdInput, "wrong-password");
        AppDriver.click(activity, R.id.loginBtn);
        awaitToast(activity.getString(R.string.err_login_input));

        AppDriver.type(activity, R.id.usernameInput, "nobody-" + UUID.randomUUID() + "@example.com");
        AppDriver.type(activity, R.id.passwdInput, ServerAccounts.PASSWORD);
        AppDriver.click(activity, R.id.loginBtn);
        awaitToast(activity.getString(R.string.errUserNotExist));
        assertEquals("SignInFragment", activity.getCurrentFragment());
    }

    @Test
    public void signUpByEmailThenAnUnverifiedSignInOffersToResendTheMail() {
        MainActivity activity = AppDriver.start(null);
        AppDriver.skipGuide(activity);
        String email = "new-" + UUID.randomUUID() + "@example.com";

        AppDriver.click(activity, R.id.signBtn);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        AppDriver.awaitScreen(activity, "SignUpFragment");
        AppDriver.type(activity, R.id.mailEditText, email);
        AppDriver.type(activity, R.id.passwdEditText, ServerAccounts.PASSWORD);
        AppDriver.click(activity, R.id.signBtn);
        AppDriver.awaitScreen(activity, "SignInFragment");
        assertEquals(activity.getString(R.string.sign_suc), ShadowToast.getTextOfLatestToast());
        assertEquals(email, ((EditText) AppDriver.view(activity, R.id.usernameInput)).getText().toString());

        AppDriver.type(activity, R.id.passwdInput, ServerAccounts.PASSWORD);
        AppDriver.click(activity, R.id.loginBtn);
        awaitDialog(activity.getString(R.string.err_login_verifiy_not_yet));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        awaitToast(activity.getString(R.string.suc_resend_passwd));
    }

    @Test
    public void signUpWithAnAccountInUseShowsTheAccountUsedAlert() throws Exception {
        String email = ServerAccounts.newVerifiedAccount();
        MainActivity activity = AppDriver.start(null);
        AppDriver.skipGuide(activity);
        AppDriver.click(activity, R.id.signBtn);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        AppDriver.awaitScreen(activity, "SignUpFragment");
        AppDriver.type(activity, R.id.mailEditText, email);
        AppDriver.type(activity, R.id.passwdEditText, ServerAccounts.PASSWORD);

        AppDriver.click(activity, R.id.signBtn);
        awaitDialog(activity.getString(R.string.alert_body_signup_account_used));
    }

    @Test
    public void forgottenPasswordMailsTheResetLinkAndRefusesAnUnknownAddress() throws Exception {
        String email = ServerAccounts.newVerifiedAccount();
        MainActivity activity = AppDriver.start(null);
        AppDriver.skipGuide(activity);
        AppDriver.type(activity, R.id.usernameInput, "nobody-" + UUID.randomUUID() + "@example.com");
        AppDriver.click(activity, R.id.forgetPasswdBtn);
        AppDriver.awaitScreen(activity, "ForgetPasswdFragment");
        AppDriver.click(activity, R.id.sendBtn);
        awaitToast(activity.getString(R.string.err_forgetpasswd_8008_message));

        AppDriver.type(activity, R.id.mailEditText, email);
        AppDriver.click(activity, R.id.sendBtn);
        AppDriver.awaitScreen(activity, "SignInFragment");
        assertEquals(activity.getString(R.string.suc_reset_passwd), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.mailbox(email).contains("/portal/reset"));
    }

    static void awaitToast(String text) {
        AppDriver.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void awaitDialog(String message) {
        AppDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    static void clickLatestDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        AppDriver.await(() -> true);
    }
}
