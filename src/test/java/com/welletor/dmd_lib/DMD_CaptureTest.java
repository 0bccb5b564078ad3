/*
 * Drives the capture engine under Robolectric: ShootDevice sets the phone's heading and tilt,
 * CameraSensor's static lens fields decide what the camera sees, and a dynamic proxy acting as the
 * shooter callback logs each callback name into calls. setUp builds a new activity, capture and
 * shooter view for each test; start() waits for the camera and a circle result before slices are
 * shot into .slice. On stitchingCompleted the proxy requests the equirectangular image, which
 * assertPanorama then checks.
 */
package com.welletor.dmd_lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;

import com.mineTro.vrcameraphone.helpers.BluetoothHelper;
import com.mineTro.vrcameraphone.testing.ShootDevice;
import com.nativesystem.Core;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The capture engine on the phone camera, its sensors and the rotator: slices, HDR, stitching. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DMD_CaptureTest {
    /**
     * Callback names in arrival order; callbacks whose name starts with device get their first
     * argument appended, so deviceVerticalityChanged(0) is logged as deviceVerticalityChanged0.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> circles = new ArrayList<>();
    private Activity activity;
    private ShootDevice device;
    private DMD_Capture capture;
    private File pano;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        device = new ShootDevice(activity);
        // These fields are static and shared across tests, so they are reset each time;
        // lensCircleOffCentreOrMissing changes both.
        CameraSensor.lens = 3;
        CameraSensor.lensShift = 0;
        pano = new File(activity.getExternalFilesDir(null), "pano.jpg");
        capture = new DMD_Capture();
        capture.setCircleDetectionCallback(circles::add);
        CallbackInterfaceShooter callback = (CallbackInterfaceShooter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{CallbackInterfaceShooter.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (method.getName().startsWith("device") ? args[0] : ""));
                    if (method.getName().equals("stitchingCompleted")) {
                        // Asks for a 1024-pixel-wide image at pano; assertPanorama expects it to
                        // decode as 1024 by 512.
                        capture.genEquiAt(pano.getPath(), 1024, 0, 0, false, false);
                    }
                    return null;
                });
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(capture.initShooter(activity, callback, 0, false, false));
        capture.setLens(3);
        capture.setLensSelected(true);
    }

    private void start(boolean rotator) {
        capture.prepareFlipMode(rotator);
        device.face(90, 0);
        capture.startCamera(activity, 720, 1280);
        // Fails unless, within 10 s, the camera has started and at least one circle result has
        // come in.
        assertTrue(ShootDevice.idleUntil(() -> calls.contains("onCameraStarted") && !circles.isEmpty(), 10_000));
        capture.startShooting(new File(activity.getExternalFilesDir(null), ".slice").getPath());
    }

    private int count(String call) {
        return Collections.frequency(calls, call);
    }

    private void assertPanorama() throws Exception {
        assertTrue(ShootDevice.idleUntil(pano::exists, 20_000) && ShootDevice.idleUntil(() -> calls.contains("onFinishGeneratingEqui"), 5_000));
        byte[] jpeg = Files.readAllBytes(pano.toPath());
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1024, b.getWidth());
        assertEquals(512, b.getHeight());
        // Every takingPhoto must be matched by a photoTaken, with at least five slices in all.
        assertEquals(count("photoTaken"), count("takingPhoto"));
        assertTrue(count("photoTaken") >= 5);
        // Every slice file written under .slice must be gone once the panorama exists.
        assertEquals(Collections.emptyList(), List.of(new File(activity.getExternalFilesDir(null), ".slice").list()));
    }

    @Test
    public void handHeldSlicesFollowTheTurnAndStitch() throws Exception {
        capture.setExposureLockedOnFirst();
        start(false);
        // Steps 5 degrees from 90 through a full turn to 450, taken modulo 360 (so 360 faces 0),
        // until shootingCompleted is logged; each step waits up to 10 s for started photos to
        // finish, and that wait is not checked.
        for (int heading = 90; heading <= 450 && !calls.contains("shootingCompleted"); heading += 5) {
            device.face(heading % 360, 0);
            ShootDevice.idleUntil(() -> count("takingPhoto") == count("photoTaken"), 10_000);
        }
        assertEquals(List.of(Core.CIRCLE_GOOD), circles);
        assertPanorama();
        assertEquals(0, count("onStartedRotating"));
    }

    @Test
    public void tiltedPhoneTakesNoSlice() {
        start(false);
        device.face(90, 45);
        device.face(150, 45);
        ShootDevice.idle(2000);
        // After the phone turns 60 degrees while tilted 45, verticality is reported as 0 and no
        // slice beyond the first is taken.
        assertTrue(calls.contains("deviceVerticalityChanged0"));
        assertEquals(1, count("photoTaken"));
        capture.stopShooting();
        device.face(150, 0);
        ShootDevice.idle(2000);
        assertEquals(1, count("photoTaken"));
    }

    @Test
    public void rotatorTurnsBetweenHdrSlices() throws Exception {
        BluetoothHelper.getInstance().startDiscoverDevices();
        capture.setExposureHDR();
        start(true);
        assertTrue(ShootDevice.idleUntil(() -> calls.contains("shootingCompleted"), 60_000));
        // One turn between consecutive slices, so six photos mean five onFinishedRotating calls.
        assertEquals(count("photoTaken") - 1, count("onFinishedRotating"));
        assertPanorama();
        assertTrue(calls.contains("onRotatorConnected"));
    }

    @Test
    public void lensCircleOffCentreOrMissing() {
        CameraSensor.lensShift = 0.15f;
        capture.startCamera(activity, 720, 1280);
        // An off-centre lens gives CIRCLE_BAD and lens 0 gives CIRCLE_NOT_FOUND; the waits are not
        // checked, so any missing result shows up in the final comparison.
        ShootDevice.idleUntil(() -> circles.size() == 1, 10_000);
        capture.stopCamera();
        CameraSensor.lens = 0;
        capture.startCamera(activity, 720, 1280);
        ShootDevice.idleUntil(() -> circles.size() == 2, 10_000);
        assertEquals(List.of(Core.CIRCLE_BAD, Core.CIRCLE_NOT_FOUND), circles);
    }

    @Test
    public void hdrBracketsOnlyOnTheRotator() {
        DMD_Capture2 back = new DMD_Capture2(activity, ready -> { });
        Globals.isRotatorMode = true;
        // setHDRMode returns true only when turning HDR on while Globals.isRotatorMode is set;
        // turning it off, or turning it on hand-held, returns false.
        assertTrue(back.setHDRMode(true));
        assertFalse(back.setHDRMode(false));
        Globals.isRotatorMode = false;
        assertFalse(back.setHDRMode(true));
    }
}
