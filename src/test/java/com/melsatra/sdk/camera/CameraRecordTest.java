/*
 * Starts and stops each recording kind in turn on one ready WIFI camera and checks its capture
 * type, events and output file. The kinds and types arrays line up by index, and each pair holds a
 * start action and a stop action. Events and time are cleared for each kind, so the checks see
 * only that kind's run.
 */
package com.melsatra.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsatra.sdk.camera.BaseCamera.CaptureStatus;
import com.melsatra.sdk.camera.BaseCamera.CaptureType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraRecordTest {

    private final List<String> mEvents = new ArrayList<>();
    private String[] mPaths;
    /**
     * -1 means no timer report yet, so the wait below needs a fresh report.
     */
    private long mTime = -1;

    @After
    public void tearDown() {
        CameraManager.getInstance().destroyCamera(BaseCamera.ConnectType.WIFI);
    }

    @Test
    public void everyRecordKindRunsWithItsTimeAndEndsWithItsFile() {
        BaseCameraController camera = CameraTesting.openReady(BaseCamera.ConnectType.WIFI).getController();
        camera.setCaptureStatusChangeListener(new BaseCameraController.ICaptureStatusChangedListener() {
            @Override
            public void onCaptureStatusChanged(CaptureType captureType, CaptureStatus captureStatus, String[] filePaths, Integer errorCode) {
                mEvents.add(captureType + " " + captureStatus);
                mPaths = filePaths;
            }

            @Override
            public void onCaptureTimeChanged(long time) {
                mTime = time;
            }
        });
        // Interval record takes its argument on start, unlike the others, which take it on stop.
        Runnable[][] kinds = {
                {camera::startNormalRecord, () -> camera.stopNormalRecord(null)},
                {camera::startHDRRecord, () -> camera.stopHDRRecord(null)},
                {camera::startBulletTime, () -> camera.stopBulletTime(null)},
                {camera::startTimelapse, () -> camera.stopTimelapse(null)},
                {camera::startStaticTimelapse, () -> camera.stopStaticTimelapse(null)},
                {() -> camera.startIntervalRecord(null), camera::stopIntervalRecord}};
        CaptureType[] types = {CaptureType.NORMAL_RECORD, CaptureType.HDR_RECORD, CaptureType.BULLET_TIME,
                CaptureType.TIMELAPSE, CaptureType.STATIC_TIMELAPSE, CaptureType.INTERVAL_RECORD};
        for (int i = 0; i < kinds.length; i++) {
            mEvents.clear();
            mTime = -1;
            kinds[i][0].run();
            // Stopping waits until the timer reports at least 1000, so every kind has really
            // started working.
            CameraTesting.await(() -> mTime >= 1000);
            assertEquals(types[i], camera.getCaptureType());
            kinds[i][1].run();
            CameraTesting.await(() -> camera.getCaptureStatus() == CaptureStatus.IDLE);
            // The first two events are STARTING and WORKING, and the last two STOPPING and IDLE.
            // Any timer-driven events in between are not checked.
            assertEquals(types[i] + " STARTING", mEvents.get(0));
            assertEquals(types[i] + " WORKING", mEvents.get(1));
            assertEquals(List.of(types[i] + " STOPPING", types[i] + " IDLE"), mEvents.subList(mEvents.size() - 2, mEvents.size()));
            // Each kind ends with a non-empty .h264 file, named in the IDLE event.
            assertTrue(mPaths[0].endsWith(".h264") && new File(CameraTesting.storage(), mPaths[0]).length() > 0);
        }
    }
}
