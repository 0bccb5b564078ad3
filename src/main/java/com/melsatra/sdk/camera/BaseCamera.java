/*
 * Wraps one BaseCameraController, and each public method reads from or delegates to it, so
 * BaseCamera keeps no state of its own besides that controller. The constructor and getController
 * are package-private, so only code in this package can build a camera around a controller or
 * reach it, as CameraManager does on connect and destroy. The nested enums name the link, sync,
 * preview and capture values the controller works with.
 */
package com.melsatra.sdk.camera;

import com.melsatra.camera.options.CameraStreamResolution;
import com.melsatra.onecamera.render.RenderMode;
import com.melsatra.onestream.pipeline.ICameraPreviewPipeline;
import com.melsatra.sdk.camera.setting.TimelapseParams;

/**
 * A connected camera as the SDK's callers see it: status, address, preview and interval shooting,
 * carried out by the controller of its camera type.
 */
public class BaseCamera {

    /**
     * Set once per camera, so the same controller backs every call for this camera's lifetime.
     */
    private final BaseCameraController mController;

    BaseCamera(BaseCameraController controller) {
        mController = controller;
    }

    BaseCameraController getController() {
        return mController;
    }

    /**
     * Reads the controller's mCameraSyncStatus field directly, so the result is whatever value the
     * controller stored last.
     */
    public CameraSyncStatus getCameraStatus() {
        return mController.mCameraSyncStatus;
    }

    public String getCameraType() { return mController.getCameraType(); }
    public String getMediaOffset() { return mController.getMediaOffset(); }
    public String getCameraHost() { return mController.getCameraHost(); }
    public int getPort() { return mController.getPort(); }

    /**
     * Passes all eight arguments through unchanged and in the same order, so a change to this
     * signature needs the same change in the controller's.
     */
    public void openPreviewStream(CameraStreamResolution firstStreamResolution, CameraStreamResolution secStreamResolution,
            int audioCodec, RenderMode renderMode, boolean enableAudio, int previewNum, boolean dualStream, String pushUrl) {
        mController.openPreviewStream(firstStreamResolution, secStreamResolution, audioCodec, renderMode, enableAudio, previewNum, dualStream, pushUrl);
    }

    public void closePreviewStream() { mController.closePreviewStream(); }
    public void setPipeline(ICameraPreviewPipeline pipeline) { mController.setPipeline(pipeline); }
    public PreviewStatus getPreviewStatus() { return mController.getPreviewStats(); }
    public CameraStreamResolution getCameraStreamResolution() { return mController.getCameraStreamResolution(); }

    public void setPreviewStatusChangedListener(BaseCameraController.IPreviewStatusChangedListener listener) {
        mController.setPreviewStatusChangedListener(listener);
    }

    public void setCaptureStatusChangedListener(BaseCameraController.ICaptureStatusChangedListener listener) {
        mController.setCaptureStatusChangeListener(listener);
    }

    public boolean isIntervalShooting() { return mController.isIntervalShooting(); }
    /**
     * The extraMetadata bytes reach the controller unchanged.
     */
    public void startIntervalShooting(byte[] extraMetadata) { mController.startIntervalShooting(extraMetadata); }
    public void stopIntervalShooting() { mController.stopIntervalShooting(); }
    public void setTimelapseParams(int mode, TimelapseParams timelapseParams) { mController.setTimelapseParams(mode, timelapseParams); }

    /**
     * The link a camera came over. CameraManager keys its open cameras by this value, so it holds
     * at most one camera per link.
     */
    public enum ConnectType {
        USB,
        WIFI
    }

    /**
     * The camera's status: IDLE until connected, then GET_SN and SYNCING_OPTIONS while its options
     * are read, READY for use, or ERROR when the reading failed.
     */
    public enum CameraSyncStatus {
        IDLE,
        GET_SN,
        SYNCING_OPTIONS,
        READY,
        ERROR
    }

    public enum PreviewStatus {
        IDLE,
        OPENING,
        OPENED
    }

    public enum CaptureStatus {
        IDLE,
        STARTING,
        WORKING,
        STOPPING
    }

    public enum CaptureType {
        IDLE,
        NORMAL_CAPTURE,
        HDR_CAPTURE,
        NIGHT_SCENE,
        INTERVAL_SHOOTING,
        NORMAL_RECORD,
        HDR_RECORD,
        BULLET_TIME,
        INTERVAL_RECORD,
        TIMELAPSE,
        STATIC_TIMELAPSE
    }
}
