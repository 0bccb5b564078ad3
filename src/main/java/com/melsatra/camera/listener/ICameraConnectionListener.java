package com.melsatra.camera.listener;

/**
 * Told on the main thread when a connection to the camera is made or fails.
 */
public interface ICameraConnectionListener {
    void onCameraConnected(String cameraType);

    void onCameraConnectError(int errorCode);
}
