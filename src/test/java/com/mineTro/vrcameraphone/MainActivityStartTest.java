/*
 * Drives the app's cold start under Robolectric against the server that AppDriver sets up once for
 * the class. The first test starts the activity twice in a row, so the second start sees what the
 * first left behind after the guide was skipped. The second test sets system properties before
 * AppDriver.start, here a minimum version and a maintenance flag, and checks the dialog each one
 * brings. Those properties must be cleared again so that later starts in the same JVM do not see
 * them.
 */
package com.mineTro.vrcameraphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.mineTro.vrcameraphone.signin.SignInFragmentTest;

import com.mineTro.vrcameraphone.testing.AppDriver;

import minetro.minetro_felix.library.BridgeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    /**
     * Runs once before any test in the class, so every test here shares the one server from
     * AppDriver.
     */
    @BeforeClass
    public static void server() {
        AppDriver.server();
    }

    @Test
    public void startShowsTheGuideOnceThenSignIn() {
        MainActivity activity = AppDriver.start(null);
        assertTrue(BridgeActivity.isUnityReady());
        // A first start lands on the guide, and the bottom navigation stays hidden until the guide
        // is passed.
        assertEquals("GuideFragment", activity.getCurrentFragment());
        assertTrue(AppDriver.shown(activity.findViewById(R.id.guideStart)));
        assertFalse(AppDriver.shown(activity.findViewById(R.id.bottom_navigation)));

        AppDriver.skipGuide(activity);
        assertTrue(AppDriver.shown(activity.findViewById(R.id.loginBtn)));

        // This start follows the skipped guide, so the guide is not shown again and sign-in comes
        // first.
        MainActivity again = AppDriver.start(null);
        assertEquals("SignInFragment", again.getCurrentFragment());
        // After switching to UnityFragment, the exit event from the AR scene must bring back the
        // sign-in button; await is needed because the return does not happen within the same call.
        again.switchContent("SignInFragment", "UnityFragment", false);
        BridgeActivity.launchReactFragment(again, "ClickOnARPage_ExitARScene");
        AppDriver.await(() -> AppDriver.shown(again.findViewById(R.id.loginBtn)));
    }

    @Test
    public void theVersionCheckForcesAnUpdateOrClosesForMaintenance() {
        // The finally block clears both properties even when an assertion fails, since system
        // properties outlive this test.
        try {
            System.setProperty("vrcamera.server.minVersion", "99");
            MainActivity activity = AppDriver.start(null);
            AppDriver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
            // A hidden negative button means the update cannot be dismissed; the positive button
            // finishes the activity and opens the store page.
            assertEquals(android.view.View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.await(activity::isFinishing);
            assertEquals("market://details?id=com.mineTro.vrcameraphone", shadowOf(activity).getNextStartedActivity().getDataString());
            // Cleared before the second start so that only the maintenance flag is in effect
            // there.
            System.clearProperty("vrcamera.server.minVersion");

            System.setProperty("vrcamera.server.maintenance", "true");
            MainActivity closed = AppDriver.start(null);
            // Accepting the maintenance message closes the activity; the dialog helpers come from
            // SignInFragmentTest.
            SignInFragmentTest.awaitDialog(closed.getString(R.string.msg_maintenance));
            SignInFragmentTest.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
            assertTrue(closed.isFinishing());
        } finally {
            System.clearProperty("vrcamera.server.minVersion");
            System.clearProperty("vrcamera.server.maintenance");
        }
    }
}
