package com.melsatra.sdk.camera;

import com.melsatra.camera.options.CameraStreamResolution;
import com.melsatra.onecamera.cameranotification.BTPeripheral;
import com.melsatra.onecamera.render.RenderMode;
import com.melsatra.onestream.pipeline.ICameraPreviewPipeline;
import com.melsatra.sdk.camera.setting.TimelapseParams;
import com.melsatra.sdk.camera.setting.VideoResolution;

import java.util.List;

/**
 * A connected camera as the SDK's callers see it: status, preview, capture, options and files,
 * carried out by the controller of its camera type.
 */
public class BaseCamera {

    private final BaseCameraController mController;

    BaseCamera(BaseCameraController controller) {
        mController = controller;
    }

    BaseCameraController getController() {
        return mController;
    }

    public CameraSyncStatus getCameraStatus() {
        return mController.mCameraSyncStatus;
    }

    public ConnectType getConnectType() { return mController.getConnectType(); }
    public String getCameraType() { return mController.getCameraType(); }
    public String getSerial() { return mController.getSerial(); }
    public String getMediaOffset() { return mController.getMediaOffset(); }
    public String getCameraHost() { return mController.getCameraHost(); }
    public int getPort() { return mController.getPort(); }
    public int getBatteryLevel() { return mController.getBatteryLevel(); }
    public boolean isCharging() { return mController.isCharging(); }
    public int getStorageCardState() { return mController.getStorageCardState(); }
    public long getStorageFreeSpace() { return mController.getStorageFreeSpace(); }
    public long getStorageTotalSpace() { return mController.getStorageTotalSpace(); }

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

    public CaptureType getCaptureType() { return mController.getCaptureType(); }
    public CaptureStatus getCaptureStatus() { return mController.getCaptureStatus(); }
    public long getCaptureTime() { return mController.getCaptureTime(); }
    public void startNormalCapture(int funcMode, byte[] extraMetaData) { mController.startNormalCapture(funcMode, extraMetaData); }
    public void startHDRCapture(int[] aebParams, byte[] extraMetadata) { mController.startHDRCapture(aebParams, extraMetadata); }
    public void startNightScene(byte[] extraMetadata) { mController.startNightScene(extraMetadata); }
    public boolean isIntervalShooting() { return mController.isIntervalShooting(); }
    public void startIntervalShooting(byte[] extraMetadata) { mController.startIntervalShooting(extraMetadata); }
    public void stopIntervalShooting() { mController.stopIntervalShooting(); }
    public void startNormalRecord() { mController.startNormalRecord(); }
    public void stopNormalRecord(byte[] extraMetaData) { mController.stopNormalRecord(extraMetaData); }
    public void startHDRRecord() { mController.startHDRRecord(); }
    public void stopHDRRecord(byte[] extraMetadata) { mController.stopHDRRecord(extraMetadata); }
    public void startBulletTime() { mController.startBulletTime(); }
    public void stopBulletTime(byte[] extraMetadata) { mController.stopBulletTime(extraMetadata); }
    public void startTimelapse() { mController.startTimelapse(); }
    public void stopTimelapse(byte[] extraMetaData) { mController.stopTimelapse(extraMetaData); }
    public void startStaticTimelapse() { mController.startStaticTimelapse(); }
    public void stopStaticTimelapse(byte[] extraMetaData) { mController.stopStaticTimelapse(extraMetaData); }
    public void startIntervalRecord(byte[] extraMetaData) { mController.startIntervalRecord(extraMetaData); }
    public void stopIntervalRecord() { mController.stopIntervalRecord(); }

    public void beginOptionsTransaction() { mController.beginOptionsTransaction(); }
    public void commitOptionsTransaction() { mController.commitOptionsTransaction(); }
    public boolean isMute() { return mController.isMute(); }
    public void setMute(boolean mute) { mController.setMute(mute); }
    public VideoResolution getVideoResolution() { return mController.getVideoResolution(); }
    public void setVideoResolution(VideoResolution videoResolution) { mController.setVideoResolution(videoResolution); }
    public TimelapseParams getTimelapseParams(int mode) { return mController.getTimelapseParams(mode); }
    public void setTimelapseParams(int mode, TimelapseParams timelapseParams) { mController.setTimelapseParams(mode, timelapseParams); }
    public int getExposureEV(int funcMode) { return mController.getExposureEV(funcMode); }
    public void setExposureEV(int funcMode, int ev) { mController.setExposureEV(funcMode, ev); }
    public int getWhiteBalance(int funcMode) { return mController.getWhiteBalance(funcMode); }
    public void setWhiteBalance(int funcMode, int whiteBalance) { mController.setWhiteBalance(funcMode, whiteBalance); }
    public int getISO(int funcMode, boolean isForVideo) { return mController.getISO(funcMode, isForVideo); }

    public void setExposureOptions(int funcMode, int exposureMode, int iso, double shutter, boolean isForVideo) {
        mController.setExposureOptions(funcMode, exposureMode, iso, shutter, isForVideo);
    }

    public void getFileList(int type, BaseCameraController.IGetFileListCallback callback) { mController.getFileList(type, callback); }
    public void getFileInfoList(BaseCameraController.IGetFileInfoListCallback callback) { mController.getFileInfoList(callback); }
    public void deleteFileList(BaseCameraController.IDeleteFileCallback callback, List<String> uriList) { mController.deleteFileList(callback, uriList); }
    public void getFileThumbnail(String fileUri, BaseCameraController.IGetFileExtraCallback callback) { mController.getFileThumbnail(fileUri, callback); }
    public void getFileExtraMetaData(String fileUri, BaseCameraController.IGetFileExtraCallback callback) { mController.getFileExtraMetaData(fileUri, callback); }

    public void setFileExtraMetaData(String fileUri, byte[] data, BaseCameraController.ISetFileExtraCallback callback) {
        mController.setFileExtraMetaData(fileUri, data, callback);
    }

    public void calibrateGyro(BaseCameraController.ICalibrateGyroCallback callback) { mController.calibrateGyro(callback); }
    public void formatStorage(BaseCameraController.IFormatStorageCallback callback) { mController.formatStorage(callback); }
    public void setBleRemoteControllerListener(BaseCameraController.IBleRemoteControllerListener listener) { mController.setBleRemoteControllerListener(listener); }
    public void scanBleRemoteController() { mController.scanBleRemoteController(); }
    public void connectBleRemoteControl(BTPeripheral btPeripheral) { mController.connectBleRemoteControl(btPeripheral); }
    public void disconnectBle(BTPeripheral btPeripheral) { mController.disconnectBle(btPeripheral); }
    public int getBleRemoteType() { return mController.getBleRemoteType(); }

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
