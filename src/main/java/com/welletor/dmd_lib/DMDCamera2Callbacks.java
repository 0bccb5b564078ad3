package com.welletor.dmd_lib;

import android.hardware.camera2.CameraDevice;

/** What DMDCamera2 reports about the camera device; calls come on the camera's background thread. */
public interface DMDCamera2Callbacks {
    void onCameraError(int error);

    void onCameraOpened(CameraDevice camera);

    void onExposureCompleted(boolean locked);

    void onFocusCompleted(boolean focused);

    void onWhiteBalanceCompleted(boolean locked);

    void onCameraClosed();

    /** One JPEG picture; HDR gives one call per bracket. */
    void onImageReady(byte[] image, int jpegOrientation, int jpegQuality);
}
