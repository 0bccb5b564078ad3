/*
 * Takes single, HDR, night-scene and interval photos on a ready WIFI camera from CameraTesting,
 * then checks the status events and the files left under CameraTesting.storage(). setUp records
 * each status change, adding the error code only when one is given, and keeps the paths from the
 * latest event. tearDown destroys the WIFI camera through CameraManager so the next test opens a
 * fresh one.
 */
package com.melsatra.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsatra.sdk.camera.BaseCamera.CaptureStatus;
import com.melsatra.sdk.camera.BaseCamera.CaptureType;
import com.melsatra.sdk.camera.setting.TimelapseParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {

    private BaseCameraController mCamera;
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Paths from the most recent event; null when that event carries none, as after a night scene.
     */
    private String[] mPaths;

    @Before
    public void setUp() {
        mCamera = CameraTesting.openReady(BaseCamera.ConnectType.WIFI).getController();
        mCamera.setCaptureStatusChangeListener(new BaseCameraController.ICaptureStatusChangedListener() {
            @Override
            public void onCaptureStatusChanged(CaptureType captureType, CaptureStatus captureStatus, String[] filePaths, Integer errorCode) {
                mEvents.add(captureType + " " + captureStatus + (errorCode == null ? "" : " " + errorCode));
                mPaths = filePaths;
            }

            @Override
            public void onCaptureTimeChanged(long time) {

            }
        });
    }

    @After
    public void tearDown() {
        CameraManager.getInstance().destroyCamera(BaseCamera.ConnectType.WIFI);
    }

    /**
     * Polls until the camera reports IDLE. Each capture is awaited this way before the next one
     * starts.
     */
    private void awaitIdle() {
        CameraTesting.await(() -> mCamera.getCaptureStatus() == CaptureStatus.IDLE);
    }

    /**
     * Event paths are relative to the storage root, so they are resolved against it.
     */
    private static byte[] read(String uri) throws Exception {
        return Files.readAllBytes(new File(CameraTesting.storage(), uri).toPath());
    }

    @Test
    public void photosNormalHdrAndNightEndWithTheirPictures() throws Exception {
        mCamera.startNormalCapture(1, "meta".getBytes());
        awaitIdle();
        assertEquals(List.of("NORMAL_CAPTURE STARTING", "NORMAL_CAPTURE IDLE"), mEvents);
        assertEquals(1, mPaths.length);
        // The first two bytes checked next are the JPEG start-of-image marker, FF D8.
        byte[] jpeg = read(mPaths[0]);
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);

        // Three exposure values give three files. The HDR events sit at indexes 2 and 3, after the
        // two events from the normal capture.
        mCamera.startHDRCapture(new int[]{-2, 0, 2}, null);
        awaitIdle();
        assertEquals("HDR_CAPTURE IDLE", mEvents.get(3));
        assertEquals(3, mPaths.length);
        // the brighter bracket has a larger DC value, so a different file
        assertTrue(read(mPaths[0]).length > 0 && !java.util.Arrays.equals(read(mPaths[0]), read(mPaths[2])));

        // The night-scene events are at indexes 4 and 5, and the closing event carries no paths.
        mCamera.startNightScene(null);
        awaitIdle();
        assertEquals("NIGHT_SCENE IDLE", mEvents.get(5));
        assertNull(mPaths);
    }

    @Test
    public void intervalShootingEndsWithTheLastPicture() throws Exception {
        mCamera.setTimelapseParams(2, new TimelapseParams(Integer.MAX_VALUE, 500, 0));
        CameraTesting.await(() -> true);
        File folder = new File(CameraTesting.storage(), "DCIM/Camera01");
        // Pictures from earlier runs are counted first, with 0 when the folder does not exist yet,
        // so the wait below needs three new pictures.
        int before = folder.exists() ? folder.list().length : 0;
        mCamera.startIntervalShooting(new byte[0]);
        CameraTesting.await(() -> mCamera.getCaptureStatus() == CaptureStatus.WORKING);
        assertTrue(mCamera.isIntervalShooting());
        // Three new pictures before the stop show that the shooting repeats on its own.
        CameraTesting.await(() -> folder.list().length >= before + 3);

        mCamera.stopIntervalShooting();
        awaitIdle();
        // Only the last two events are checked, because the number of events while working is not
        // fixed.
        assertEquals(List.of("INTERVAL_SHOOTING STOPPING", "INTERVAL_SHOOTING IDLE"), mEvents.subList(mEvents.size() - 2, mEvents.size()));
        // The path reported on IDLE is the last picture taken, a non-empty .jpg.
        assertTrue(mPaths[0].endsWith(".jpg") && read(mPaths[0]).length > 0);
    }
}
