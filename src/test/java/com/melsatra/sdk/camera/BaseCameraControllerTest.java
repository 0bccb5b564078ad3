/*
 * Checks NanoSCameraController against a stub InstaCamera that answers no requests on its own: the
 * test feeds each answer through onCameraInfoNotify or the captured record listener. The first
 * test follows sync from the serial-number request through the options request to READY or ERROR,
 * and then what destroy does at each stage. The second drives capture state from camera
 * notifications and the looper-run timer. The id counter, the record listener and the event list
 * are shared by every controller a test starts.
 */
package com.melsatra.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.melsatra.camera.InstaCamera;
import com.melsatra.camera.listener.ICameraRecordListener;
import com.melsatra.onecamera.Options;
import com.melsatra.onecamera.camerarequest.CalibrateGyro;
import com.melsatra.onecamera.cameraresponse.CalibrateGyroResp;
import com.melsatra.onecamera.cameraresponse.CameraCaptureStatus;
import com.melsatra.onecamera.cameraresponse.GetOptionsResp;
import com.melsatra.onecamera.cameraresponse.VideoResult;
import com.melsatra.sdk.camera.BaseCamera.CameraSyncStatus;
import com.melsatra.sdk.camera.BaseCamera.CaptureStatus;
import com.melsatra.sdk.camera.BaseCamera.CaptureType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The controller against a camera whose answers the test gives: request ids are 100, 101, ...
 */
@RunWith(RobolectricTestRunner.class)
public class BaseCameraControllerTest {

    /**
     * One counter serves every controller in a test, so ids keep climbing across them: the first
     * controller takes 100 and 101, the second 102, 103 and 104 (gyro), the third 105, and the
     * fourth 106 and then 107. JUnit builds a new instance per test, so each test starts again at
     * 100.
     */
    private long mNextId = 100;
    /**
     * Kept so the test can push driver record notifications straight into the controller, as the
     * capture test does with a failed VideoResult.
     */
    private ICameraRecordListener mRecordListener;
    /**
     * Both the sync listener and, in the capture test, the capture listener append here, so the
     * capture test's expected list begins with the GET_SN from startedController.
     */
    private final List<String> mEvents = new ArrayList<>();

    /**
     * getOptionsSync and calibrateGyro only hand out the next id without contacting a device, and
     * addCameraRecordListener keeps whatever listener the controller registers.
     */
    private final InstaCamera mCamera = new InstaCamera(RuntimeEnvironment.getApplication(), false) {
        @Override
        public long getOptionsSync(List<String> keys) {
            return mNextId++;
        }

        @Override
        public long calibrateGyro(CalibrateGyro request) {
            return mNextId++;
        }

        @Override
        public void addCameraRecordListener(ICameraRecordListener listener) {
            mRecordListener = listener;
        }
    };

    /**
     * Builds an options answer holding one key. A null value is still put into the map, as in the
     * failing media_offset answer.
     */
    private static GetOptionsResp options(long requestId, String key, Object value) {
        GetOptionsResp resp = new GetOptionsResp();
        resp.requestID = requestId;
        resp.result = new Options();
        resp.result.getValues().put(key, value);
        return resp;
    }

    /**
     * The listener is attached before startSync so the status that startSync reports lands in
     * mEvents. startSync also takes the next id for the serial-number request.
     */
    private NanoSCameraController startedController() {
        NanoSCameraController controller = new NanoSCameraController();
        controller.setInstaCamera(mCamera);
        controller.setSyncStatusChangeListener(status -> mEvents.add(status.name()));
        controller.init();
        controller.startSync();
        return controller;
    }

    @Test
    public void syncMovesOnlyOnAnswersWithTheRequestId() {
        NanoSCameraController controller = startedController();
        // Code 54 carries the id 7, which is not the pending id 100, so the answer is ignored even
        // though it has a serial number.
        controller.onCameraInfoNotify(54, 0, options(7, "serial_number", "other"));
        assertEquals(CameraSyncStatus.GET_SN, controller.mCameraSyncStatus);

        // Id 100 matches the serial request, so the controller moves on and asks for options with
        // id 101.
        controller.onCameraInfoNotify(54, 0, options(100, "serial_number", "SN1"));
        // The matching options answer carries error code -3, which ends sync in ERROR.
        controller.onCameraInfoNotify(54, -3, options(101, "media_offset", null));
        // The listener saw only GET_SN and ERROR, with no status between them.
        assertEquals(List.of("GET_SN", "ERROR"), mEvents);

        // A second controller on the same stub gets ids 102 and 103.
        NanoSCameraController second = startedController();
        second.onCameraInfoNotify(54, 0, options(102, "serial_number", "SN1"));
        // The media_offset value from the matching options answer completes sync and is what
        // getMediaOffset returns.
        second.onCameraInfoNotify(54, 0, options(103, "media_offset", "2_760"));
        assertEquals(CameraSyncStatus.READY, second.mCameraSyncStatus);
        assertEquals("2_760", second.getMediaOffset());

        // destroy fails what is still pending; its late answer is dropped
        List<Integer> results = new ArrayList<>();
        // The gyro request takes id 104, which the late answer below reuses.
        second.calibrateGyro(results::add);
        second.destroy();
        CalibrateGyroResp late = new CalibrateGyroResp();
        late.requestID = 104;
        // Code 65 with the pending gyro id arrives after destroy. The single -14014 in results
        // shows it never reached the callback.
        second.onCameraInfoNotify(65, 0, late);
        assertEquals(List.of(-14014), results);
        assertEquals(CameraSyncStatus.IDLE, second.mCameraSyncStatus);

        // destroy while the serial number or the options are still asked for leaves it idle
        NanoSCameraController third = startedController();
        // Destroyed while its serial request (id 105) is still unanswered.
        third.destroy();
        assertEquals(CameraSyncStatus.IDLE, third.mCameraSyncStatus);
        NanoSCameraController fourth = startedController();
        // Answering id 106 moves this controller on to the options request (id 107), and destroy
        // then cuts it off.
        fourth.onCameraInfoNotify(54, 0, options(106, "serial_number", "SN1"));
        fourth.destroy();
        assertEquals(CameraSyncStatus.IDLE, fourth.mCameraSyncStatus);
    }

    @Test
    public void captureStatusFromTheCameraRunsTheTimerAndHandsOnErrors() {
        NanoSCameraController controller = startedController();
        List<Long> times = new ArrayList<>();
        controller.setCaptureStatusChangeListener(new BaseCameraController.ICaptureStatusChangedListener() {
            @Override
            public void onCaptureStatusChanged(CaptureType captureType, CaptureStatus captureStatus, String[] filePaths, Integer errorCode) {
                mEvents.add(captureType + " " + captureStatus + " " + errorCode);
            }

            @Override
            public void onCaptureTimeChanged(long time) {
                times.add(time);
            }
        });
        // A status with state 1 and capture_time 12 is reported as NORMAL_RECORD WORKING.
        CameraCaptureStatus recording = new CameraCaptureStatus();
        recording.state = 1;
        recording.capture_time = 12;
        controller.onCameraInfoNotify(77, 0, recording);
        // Running the main looper for 260 ms lets the timer tick. Its first report is at least
        // 12000, so the 12 from the camera is scaled by a thousand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(260));
        assertEquals(CaptureType.NORMAL_RECORD, controller.getCaptureType());
        assertTrue(times.get(0) >= 12000);

        VideoResult failed = new VideoResult();
        failed.error_code = -3;
        failed.video = new VideoResult.Video();
        // The failed video result arrives before the camera goes idle. Its -3 then appears in the
        // IDLE event raised by the next status.
        mRecordListener.onDriverRecordVideoStateNotify(2, failed);
        CameraCaptureStatus idle = new CameraCaptureStatus();
        // A status with no fields set ends the capture.
        controller.onCameraInfoNotify(77, 0, idle);
        assertEquals(List.of("GET_SN", "NORMAL_RECORD WORKING null", "NORMAL_RECORD IDLE -3"), mEvents);
        // Once the capture is idle, the capture time reads -1.
        assertEquals(-1, controller.getCaptureTime());
    }
}
