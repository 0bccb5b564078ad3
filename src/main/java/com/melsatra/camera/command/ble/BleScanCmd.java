package com.melsatra.camera.command.ble;

import com.clj.fastble.data.BleDevice;
import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.camera.listener.IBleScanListener;
import com.melsatra.onecamera.OneDriver;

import java.util.List;

/**
 * Scans for cameras over Bluetooth for the given time (repeatedly while nothing is found, if
 * repeat is set) and hands the result to the listener.
 */
public class BleScanCmd implements InstaCmdExe {
    private final long mTimeMills;
    private final boolean mRepeat;
    private final IBleScanListener mListener;

    public BleScanCmd(long timeMills, boolean repeat, IBleScanListener listener) {
        mTimeMills = timeMills;
        mRepeat = repeat;
        mListener = listener;
    }

    @Override
    public Object exeCmd(OneDriver driver) {
        List<BleDevice> devices = driver.scanBle(mTimeMills, mRepeat);
        if (mListener != null) {
            mListener.onScanResult(devices);
        }
        return devices;
    }
}
