package com.melsatra.camera.listener;

import com.clj.fastble.data.BleDevice;

/**
 * errorCode 0 when the phone connected to the camera over Bluetooth.
 */
public interface IBleConnectListener {
    void onConnectResult(int errorCode, BleDevice device);
}
