/*
 * Removes any pending MSG_HEART messages from the heart handler first, then has the driver close
 * Wi-Fi, and returns that result to the worker that ran the command.
 */
package com.melsatra.camera.command;

import com.melsatra.camera.strategy.wifi.WifiConnect;
import com.melsatra.onecamera.OneDriver;

/**
 * Ends the heartbeat chain and closes the Wi-Fi link.
 */
public class CloseCameraWifiCmd implements InstaCmdExe {
    private final WifiConnect.HeartHandler mHeartHandler;

    public CloseCameraWifiCmd(WifiConnect.HeartHandler heartHandler) {
        mHeartHandler = heartHandler;
    }

    @Override
    public Object exeCmd(OneDriver driver) {
        mHeartHandler.removeMessages(WifiConnect.MSG_HEART);
        return driver.closeWifi();
    }
}
