/*
 * Stops the driver's Bluetooth wake-up, passes the result code to the callback when one was given,
 * and returns the same code. The callback runs on whatever thread runs the command.
 */
package com.melsatra.camera.command.ble;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.camera.strategy.IContentStaregyListener;
import com.melsatra.onecamera.OneDriver;

public class BleStopWakeupCmd implements InstaCmdExe {
    private final IContentStaregyListener.IBleStopWakeupCallback mCallback;

    public BleStopWakeupCmd(IContentStaregyListener.IBleStopWakeupCallback callback) {
        mCallback = callback;
    }

    @Override
    public Object exeCmd(OneDriver driver) {
        int result = driver.stopWakeupBle();
        if (mCallback != null) {
            mCallback.onStopWakeup(result);
        }
        return result;
    }
}
