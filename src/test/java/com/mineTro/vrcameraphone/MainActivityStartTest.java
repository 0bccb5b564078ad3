package com.mineTro.vrcameraphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mineTro.vrcameraphone.testing.AppDriver;
import com.unity3d.player.UnityPlayer;

import minetro.minetro_felix.library.BridgeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @BeforeClass
    public static void server() {
        AppDriver.server();
    }

    @Test
    public void startShowsTheGuideOnceThenSignIn() {
        MainActivity activity = AppDriver.start(null);
        assertTrue(BridgeActivity.isUnityReady());
        assertEquals("GuideFragment", activity.getCurrentFragment());
        assertTrue(AppDriver.shown(activity.findViewById(R.id.guideStart)));

        AppDriver.skipGuide(activity);
        assertTrue(AppDriver.shown(activity.findViewById(R.id.loginBtn)));

        MainActivity again = AppDriver.start(null);
        assertEquals("SignInFragment", again.getCurrentFragment());
    }
}
