/*
 * Checks what a signed-in MainActivity does by itself. JSON events passed to
 * BridgeActivity.sendEventToListener are routed to analytics, the image editor, the plan web page,
 * fragment switches and ShootActivity. The bottom navigation opens screens or the camera,
 * depending on permissions and on the plan. Each test begins from AppDriver.signedInApp and uses
 * the server started once for the class. Steps depend on what earlier steps left behind: the
 * current fragment, the static panorama model on ShootActivity and the profile in UserData. The
 * order of steps inside each test therefore matters.
 */
package com.mineTro.vrcameraphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.model.AddPanoramaModel;
import com.mineTro.vrcameraphone.shoot.ShootActivity;
import com.mineTro.vrcameraphone.testing.AppDriver;
import com.unity3d.player.UnityPlayer;

import minetro.minetro_felix.library.BridgeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** MainActivity's own jobs: the Unity scene's events, the bottom navigation, the web page and back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @BeforeClass
    public static void server() {
        AppDriver.server();
    }

    @Test
    public void unityEventsOpenThePlanPageTheEditorAnalyticsAndScreens() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        // The activity keeps the screen on while it is shown.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // A gaEvent is logged as category and event joined by an underscore, so Tour and Open give
        // Tour_Open; the second event has no labelType or label and still logs Tour_Close.
        BridgeActivity.sendEventToListener("{\"action\":\"gaEvent\",\"params\":{\"category\":\"Tour\",\"event\":\"Open\",\"labelType\":\"BuildingId\",\"label\":\"b1\"}}");
        List<String> events = FirebaseAnalytics.getInstance(activity).events;
        assertEquals("Tour_Open", events.get(events.size() - 1));
        BridgeActivity.sendEventToListener("{\"action\":\"gaEvent\",\"params\":{\"category\":\"Tour\",\"event\":\"Close\"}}");
        assertEquals("Tour_Close", events.get(events.size() - 1));

        // Clearing the activities started earlier makes the next getNextStartedActivityForResult
        // return the intent that this event caused.
        AppDriver.clearStarted(activity);
        BridgeActivity.sendEventToListener("{\"action\":\"editImage\"}");
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditorImageActivity.class.getName(), editor.getComponent().getClassName());

        // With UnityFragment shown, the orientation follows the sensor, and back is passed to the
        // scene as an OnBackToNative message instead of leaving the screen.
        activity.switchContent("MainTabFragment", "UnityFragment", false);
        AppDriver.await(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        activity.onBackPressed();
        assertEquals("OnBackToNative", lastUnityMessage()[1]);

        // An expired event opens the plan page in the in-app web view under the portal's plan
        // path; back hides that page and sends OnRefreshProfile to the scene.
        BridgeActivity.sendEventToListener("{\"action\":\"expired\"}");
        WebView web = activity.findViewById(R.id.webview);
        AppDriver.await(() -> activity.findViewById(R.id.webviewPage).getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(Globals.PORTAL_URL + "m/plan?inapp=true&type=minetro#"));
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.webviewPage).getVisibility());
        assertEquals("OnRefreshProfile", lastUnityMessage()[1]);

        // Hiding the Unity fragment with ProfileFragment as the target returns to a portrait
        // screen.
        BridgeActivity.hideUnityFragment(activity, "ProfileFragment", "false");
        AppDriver.awaitScreen(activity, "ProfileFragment");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        activity.switchContent("ProfileFragment", "UnityFragment", false);
        // ShootActivity.addPanoramaModel is static, so the value set here decides where the switch
        // event leads: ShootActivity is started and MainTabFragment is shown.
        ShootActivity.addPanoramaModel = new AddPanoramaModel();
        ShootActivity.addPanoramaModel.setFinishToFragment("MainTabFragment");
        AppDriver.clearStarted(activity);
        BridgeActivity.sendEventToListener("{\"action\":\"switch\",\"params\":\"ShootActivity\"}");
        AppDriver.awaitScreen(activity, "MainTabFragment");
        assertEquals(ShootActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Returns the newest message UnityPlayer recorded; the tests compare index 1 of that entry
     * with names such as OnBackToNative. It throws if no message has been sent yet.
     */
    static String[] lastUnityMessage() {
        List<String[]> sent = UnityPlayer.sentMessages();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void bottomNavigationOpensSettingsToursAndTheCameraWithThePlanLimit() throws Exception {
        MainActivity activity = AppDriver.signedInApp();
        // The camera button reads the plan's panorama limit, so the test waits until the profile
        // carries a plan.
        AppDriver.await(() -> UserData.profile.getPlan() != null);

        activity.findViewById(R.id.navi_more).performClick();
        AppDriver.awaitScreen(activity, "ProfileFragment");
        activity.onBackPressed();
        AppDriver.awaitScreen(activity, "MainTabFragment");
        // Tapping more and then building in a row ends on MainTabFragment, so the building tab
        // leaves the settings screen.
        activity.findViewById(R.id.navi_more).performClick();
        activity.findViewById(R.id.navi_building).performClick();
        AppDriver.awaitScreen(activity, "MainTabFragment");

        // Without granted permissions, the first camera tap only asks for them, with request code
        // 320.
        activity.findViewById(R.id.navi_camera).performClick();
        assertEquals(320, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once all five permissions are granted, a second tap starts ShootActivity with an
        // AddPanoramaModel whose limit equals the plan's panoramas per live tour.
        AppDriver.clearStarted(activity);
        activity.findViewById(R.id.navi_camera).performClick();
        Intent shoot = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShootActivity.class.getName(), shoot.getComponent().getClassName());
        AddPanoramaModel model = (AddPanoramaModel) shoot.getSerializableExtra(AddPanoramaModel.class.getSimpleName());
        assertEquals(UserData.profile.getPlan().getCustomSetting().getPanoramasNumberPerLiveTour(), model.getPanoLimit());

        // An expiry one second in the past makes the camera tap start nothing and show an alert
        // dialog instead.
        UserData.profile.setExpiredAt(System.currentTimeMillis() - 1000);
        AppDriver.clearStarted(activity);
        activity.findViewById(R.id.navi_camera).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertNotEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
