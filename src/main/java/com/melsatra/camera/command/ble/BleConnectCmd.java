/*
 * Connects through mDriver, the driver given at construction, and ignores the driver argument the
 * worker passes in. The result code goes to the listener, if there is one, on the thread that runs
 * the command, and is also returned.
 */
package com.melsatra.camera.command.ble;

import com.clj.fastble.data.BleDevice;
import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.camera.listener.IBleConnectListener;
import com.melsatra.onecamera.OneDriver;

/**
 * Connects the phone to the camera over Bluetooth through the strategy's own driver.
 */
public class BleConnectCmd implements InstaCmdExe {
    private final BleDevice mDevice;
    private final boolean mIsBond;
    private final IBleConnectListener mListener;
    private final OneDriver mDriver;

    public BleConnectCmd(BleDevice device, boolean isBond, IBleConnectListener listener, OneDriver driver) {
        mDevice = device;
        mIsBond = isBond;
        mListener = listener;
        mDriver = driver;
    }

    @Override
    public Object exeCmd(OneDriver driver) {
        int result = mDriver.connectBle(mDevice, mIsBond);
        // A null listener is allowed; the result code is still returned.
        if (mListener != null) {
            mListener.onConnectResult(result, mDevice);
        }
        return result;
    }
}
