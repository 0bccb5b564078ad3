/*
 * Stops the driver's Bluetooth scan and returns the driver's result, with no callback.
 */
package com.melsatra.camera.command.ble;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

public class BleStopScanCmd implements InstaCmdExe {
    @Override
    public Object exeCmd(OneDriver driver) {
        return driver.stopScanBle();
    }
}
