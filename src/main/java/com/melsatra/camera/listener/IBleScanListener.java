package com.melsatra.camera.listener;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * The cameras found by a Bluetooth scan of the phone.
 */
public interface IBleScanListener {
    void onScanResult(List<BleDevice> devices);
}
