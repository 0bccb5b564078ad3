/*
 * Runs the driver's SD card speed test with the request object given at construction and returns
 * the driver's result. The request is held by reference until the command runs.
 */
package com.melsatra.camera.command.usb;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;
import com.melsatra.onecamera.camerarequest.TestSDCardSpeed;

public class UsbSpeedCmd implements InstaCmdExe {
    private final TestSDCardSpeed mSpeedInfo;

    public UsbSpeedCmd(TestSDCardSpeed speedInfo) {
        mSpeedInfo = speedInfo;
    }

    @Override
    public Object exeCmd(OneDriver driver) {
        return driver.testSDCardSpeed(mSpeedInfo);
    }
}
