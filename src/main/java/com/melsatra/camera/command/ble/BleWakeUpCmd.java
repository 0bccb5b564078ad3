/*
 * The code of the last attempt is passed to the listener, if there is one, and returned.
 */
package com.melsatra.camera.command.ble;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.camera.strategy.IContentStaregyListener;
import com.melsatra.onecamera.OneDriver;

/**
 * Wakes a sleeping camera by Bluetooth broadcast, trying up to retry times.
 */
public class BleWakeUpCmd implements InstaCmdExe {
    private final int mTime;
    private final String mType;
    private final byte mRetry;
    private final IContentStaregyListener.IBleWakeUpListener mListener;

    public BleWakeUpCmd(int time, String type, byte retry, IContentStaregyListener.IBleWakeUpListener listener) {
        mTime = time;
        mType = type;
        mRetry = retry;
        mListener = listener;
    }

    @Override
    public Object exeCmd(OneDriver driver) {
        int result = -1;
        // Makes at most mRetry + 1 attempts and stops at the first 0. For example, with retry 2
        // and results -5 then 0, there are two calls and 0 is returned. result starts at -1 so the
        // first attempt always runs, but a negative retry makes no attempt and reports -1.
        for (int i = 0; i <= mRetry && result != 0; i++) {
            result = driver.wakeUpBle(mTime, mType);
        }
        if (mListener != null) {
            mListener.onWakeUpResult(result);
        }
        return result;
    }
}
