/*
 * Asks the driver to start an HDR capture and returns the driver's result unchanged.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

public class HdrCaptureCommand implements InstaCmdExe {
    @Override
    public Object exeCmd(OneDriver driver) {
        return driver.startHdrCapture();
    }
}
