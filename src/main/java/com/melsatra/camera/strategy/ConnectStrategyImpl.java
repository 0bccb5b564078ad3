package com.melsatra.camera.strategy;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.melsatra.camera.command.InstaCmdExe;
import com.melsatra.camera.listener.ICameraConnectionListener;
import com.melsatra.onecamera.OneDriver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the commands of a strategy one after another on its own worker thread, against the
 * camera driver.
 */
public class ConnectStrategyImpl extends InstaCameraStrategy {

    protected OneDriver mOneDrvier = new OneDriver();
    protected Handler mMainHandler = new Handler(Looper.getMainLooper());
    protected List<ICameraConnectionListener> mCameraConnectionListeners = new CopyOnWriteArrayList<>();
    protected IContentStaregyListener.IBleWakeUpListener mBleWakeUpListener;
    protected IContentStaregyListener.IBleStopWakeupCallback mBleStopWakeupCallback;
    private final Handler mWorkerHandler;

    public ConnectStrategyImpl(Context context) {
        mContext = context;
        HandlerThread workerThread = new HandlerThread("InstaCmdWorker");
        workerThread.start();
        mWorkerHandler = new Handler(workerThread.getLooper());
    }

    public OneDriver getDriver() {
        return mOneDrvier;
    }

    public void addCameraConnectionListener(ICameraConnectionListener listener) {
        mCameraConnectionListeners.add(listener);
    }

    public void addWorker(InstaCmdExe cmd) {
        addWorker(0, cmd);
    }

    public void addWorker(long delayMillis, InstaCmdExe cmd) {
        mWorkerHandler.postDelayed(() -> cmd.exeCmd(mOneDrvier), delayMillis);
    }

    /**
     * Takes over the driver and listeners of another strategy, so the camera stays the same when
     * the way of reaching it changes.
     */
    public void copyInfo(InstaCameraStrategy from) {
        if (from instanceof ConnectStrategyImpl) {
            ConnectStrategyImpl other = (ConnectStrategyImpl) from;
            mOneDrvier = other.mOneDrvier;
            mCameraConnectionListeners = other.mCameraConnectionListeners;
            mBleWakeUpListener = other.mBleWakeUpListener;
            mBleStopWakeupCallback = other.mBleStopWakeupCallback;
        }
    }

    /**
     * Ends the worker thread once the commands already queued have run.
     */
    public void release() {
        mWorkerHandler.getLooper().quitSafely();
    }
}
