/*
 * Opens an iperf session on the driver, passing the int server flag from construction as it is,
 * and returns the driver's result.
 */
package com.melsatra.camera.command.wifi;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.onecamera.OneDriver;

public class OpenIperfCmd implements InstaCmdExe {
    private final int mIsServer;

    public OpenIperfCmd(int isServer) {
        mIsServer = isServer;
    }

    @Override
    public Object exeCmd(OneDriver driver) {
        return driver.openIperf(mIsServer);
    }
}
