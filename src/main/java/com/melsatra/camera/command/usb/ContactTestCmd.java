/*
 * Asks the driver to start its contact test and returns the result unchanged.
 */
package com.melsatra.camera.command.usb;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

public class ContactTestCmd implements InstaCmdExe {
    @Override
    public Object exeCmd(OneDriver driver) {
        return driver.startContactTest();
    }
}
