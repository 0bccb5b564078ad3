/*
 * Covers the account work that follows sign-in. Each test begins from AppDriver.signedInApp and
 * checks the result both on screen and in the profile the server returns for the current token,
 * read through the private profile helper. The occupation picker is built by hand from the intent
 * MainActivity started. The profile photo is taken by answering the capture request through
 * CameraRequest, after the test has written a JPEG into the newest file of the app's pictures
 * folder. Logout is checked against the stored session, the token header in Globals and the panono
 * token.
 */
package com.mineTro.vrcameraphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melsatra.testing.MediaFiles;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.testing.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** The account jobs after sign-in: occupation, settings page, plan page, profile editing, logout. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    @BeforeClass
    public static void server() {
        AppDriver.server();
    }

    @Test
    public void theOccupationPickerSavesAnOtherOccupation() throws Exception {
        MainActivity main = AppDriver.signedInApp();
        // The picker is built from the intent MainActivity started after sign-in, so it gets the
        // same extras as in the app.
        Intent started = shadowOf(main).getNextStartedActivity();
        OccupationActivity picker = Robolectric.buildActivity(OccupationActivity.class, started).setup().get();
        // Choosing others and typing a free text is saved as occupation code 1, as the server's
        // profile shows once the picker finishes.
        picker.findViewById(R.id.occupation_others).performClick();
        ((TextView) picker.findViewById(R.id.editTextOccupation)).setText("Drone pilot");
        picker.findViewById(R.id.save).performClick();
        AppDriver.await(picker::isFinishing);

        JsonObject profile = profile();
        assertEquals(1, profile.get("occupationCode").getAsInt());
    }

    @Test
    public void theSettingsPageShowsThePlanAndOpensThePlanPageInTheApp() throws Exception {
        MainActivity main = AppDriver.signedInApp();
        // The settings page shows the plan's upgrade label, so the test waits until the profile
        // carries a plan.
        AppDriver.await(() -> UserData.profile.getPlan() != null);
        main.findViewById(R.id.navi_more).performClick();
        AppDriver.awaitScreen(main, "ProfileFragment");
        assertTrue(((TextView) AppDriver.view(main, R.id.version)).getText().toString().endsWith(" TEST"));
        assertEquals(UserData.profile.getName(), ((TextView) AppDriver.view(main, R.id.name)).getText().toString());
        assertEquals(main.getString(R.string.view_upgrade_options), ((TextView) AppDriver.view(main, R.id.viewUpgradeOptions)).getText().toString());

        AppDriver.click(main, R.id.viewUpgradeOptions);
        AppDriver.await(() -> main.findViewById(R.id.webviewPage).getVisibility() == View.VISIBLE);
        WebView web = main.findViewById(R.id.webview);
        // The plan page URL carries the session token after the #, as planPageUrl builds it.
        assertEquals(planPageUrl(), shadowOf(web).getLastLoadedUrl());
        AppDriver.clearStarted(main);
        // A portal link followed inside the page goes to another app through ACTION_VIEW instead
        // of loading in the web view.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Globals.PORTAL_URL + "terms");
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        // The page's own back button hides the web view and leaves ProfileFragment current.
        main.findViewById(R.id.webviewBack).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.webviewPage).getVisibility());
        assertEquals("ProfileFragment", main.getCurrentFragment());
    }

    @Test
    public void editingTheProfileUploadsTheNewPhotoThroughTheSignedUrl() throws Exception {
        MainActivity main = AppDriver.signedInApp();
        main.findViewById(R.id.navi_more).performClick();
        AppDriver.click(main, R.id.editProdile);
        AppDriver.awaitScreen(main, "ProfileEditFragment");
        AppDriver.type(main, R.id.name, "Renamed User");

        // Granting the permissions and registering a handler for ACTION_IMAGE_CAPTURE first lets
        // the photo choice find a camera app and start it for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        AppDriver.clearStarted(main);
        AppDriver.click(main, R.id.editProdileImage);
        // Item 0 of the dialog starts the capture; CameraRequest is created right away so that it
        // takes that intent before anything else is started.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        CameraRequest capture = new CameraRequest(main);
        // By now the app has made its capture file in the pictures folder, so the newest file
        // there is where the camera would write; the test fills it with a 40 by 30 JPEG before it
        // reports RESULT_OK.
        File photo = newestPicture(main);
        MediaFiles.jpeg(photo, 40, 30);
        capture.ok();
        shadowOf(main).clickMenuItem(R.id.save);
        AppDriver.awaitScreen(main, "ProfileFragment");

        // Saving is not finished when the screen changes, so the test waits for UserData to hold
        // the new name before it reads the server.
        AppDriver.await(() -> "Renamed User".equals(UserData.profile.getName()));
        JsonObject profile = profile();
        assertEquals("Renamed User", profile.get("name").getAsString());
        String url = profile.get("profileUrl").getAsString();
        // The profile URL is the CDN address plus the user's objectId and /profileImage; the bytes
        // fetched from it must equal the JPEG written above.
        assertEquals(Globals.CDN + profile.get("objectId").getAsString() + "/profileImage", url);
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void logoutForgetsTheSessionAndShowsSignIn() throws Exception {
        MainActivity main = AppDriver.signedInApp();
        // A token is set first so that the test can see logout clear it.
        Globals.panonoToken = "panono-token-of-this-user";
        main.findViewById(R.id.navi_more).performClick();
        AppDriver.click(main, R.id.logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.awaitScreen(main, "SignInFragment");

        // Logout must remove the session token and the login type from the app's store, the token
        // header and Globals.panonoToken.
        BaseApplication app = (BaseApplication) BaseApplication.getAppContext();
        assertNull(app.getDataFromDb("DB_KEY_SESSION_TOKEN"));
        assertNull(app.getDataFromDb("loginType"));
        assertNull(Globals.headerMap.get("mineTro-Token"));
        assertNull(Globals.panonoToken);
        assertTrue(AppDriver.shown(AppDriver.view(main, R.id.loginBtn)));
    }

    /**
     * Builds the URL the plan page must load: the portal's plan path with the current session
     * token after the #.
     */
    private static String planPageUrl() {
        return Globals.PORTAL_URL + "m/plan?inapp=true&type=minetro#" + Globals.headerMap.get("mineTro-Token");
    }

    /**
     * Fetches the signed-in user's profile from the server, using the session token, and parses it
     * as a JSON object.
     */
    private static JsonObject profile() throws Exception {
        return JsonParser.parseString(AppDriver.get(Globals.headerMap.get("mineTro-Token"), "api/v2/users/profile")).getAsJsonObject();
    }

    /**
     * Returns the most recently modified file in the app's external pictures folder; with >= a
     * later file in the listing wins a tie, and the result is null when the folder is empty.
     */
    private static File newestPicture(MainActivity main) {
        File newest = null;
        for (File f : main.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).listFiles()) {
            newest = newest == null || f.lastModified() >= newest.lastModified() ? f : newest;
        }
        return newest;
    }

    /** The camera's answer to the capture request MainActivity started. */
    private static final class CameraRequest {
        private final MainActivity main;
        private final Intent request;

        /**
         * Takes the intent of the next activity started for a result, so it must be built right
         * after the tap that starts the camera.
         */
        CameraRequest(MainActivity main) {
            this.main = main;
            this.request = shadowOf(main).getNextStartedActivityForResult().intent;
        }

        /**
         * Delivers RESULT_OK with no data for that request, the way a camera answers once it has
         * written the picture to the file the app chose.
         */
        void ok() {
            shadowOf(main).receiveResult(request, android.app.Activity.RESULT_OK, null);
        }
    }
}
