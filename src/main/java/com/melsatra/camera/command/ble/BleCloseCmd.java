/*
 * Command that leaves the driver untouched and always returns null.
 */
package com.melsatra.camera.command.ble;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

public class BleCloseCmd implements InstaCmdExe {
    
    @Override
    public Object exeCmd(OneDriver driver) {
        return null;
    }
}
