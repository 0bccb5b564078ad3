/*
 * Reads the average iperf measurement from the driver and returns it as the command's result.
 */
package com.melsatra.camera.command.wifi;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

public class GetIperfAverageCmd implements InstaCmdExe {
    @Override
    public Object exeCmd(OneDriver driver) {
        return driver.getIperfAverage();
    }
}
