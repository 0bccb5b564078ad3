/*
 * Asks the driver to disconnect the given Bluetooth device and returns the driver's result; no
 * listener is told.
 */
package com.melsatra.camera.command.ble;

import com.clj.fastble.data.BleDevice;
import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

public class BleStopCmd implements InstaCmdExe {
    private final BleDevice mDevice;

    public BleStopCmd(BleDevice device) {
        mDevice = device;
    }

    @Override
    public Object exeCmd(OneDriver driver) {
        return driver.disconnectBle(mDevice);
    }
}
