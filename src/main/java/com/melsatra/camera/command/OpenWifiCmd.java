/*
 * Runs on a strategy's worker thread. The driver opens the link, a result of 0 queues a heartbeat
 * message that carries the driver, and the outcome is then posted to the listeners.
 * notifyConnection is package-visible so the USB open command can report its result the same way.
 */
package com.melsatra.camera.command;

import android.os.Handler;

import com.melsatra.camera.listener.ICameraConnectionListener;
import com.melsatra.camera.strategy.wifi.WifiConnect;
import com.melsatra.onecamera.OneDriver;

import java.util.List;

/**
 * Opens the camera over Wi-Fi; on success starts the heartbeat chain. The listeners hear the
 * result on the main thread. Returns the driver's result code.
 */
public class OpenWifiCmd implements InstaCmdExe {
    private final String mIp;
    private final int mPort;
    private final String mPwd;
    private final short mHeartBeatType;
    private final boolean mDown;
    private final Handler mMainHandler;
    private final WifiConnect.HeartHandler mHeartHandler;
    private final List<ICameraConnectionListener> mListeners;

    public OpenWifiCmd(String ip, int port, String pwd, short heartBeatType, boolean down, Handler mainHandler,
            WifiConnect.HeartHandler heartHandler, List<ICameraConnectionListener> listeners) {
        mIp = ip;
        mPort = port;
        mPwd = pwd;
        mHeartBeatType = heartBeatType;
        mDown = down;
        mMainHandler = mainHandler;
        mHeartHandler = heartHandler;
        mListeners = listeners;
    }

    @Override
    public Object exeCmd(OneDriver driver) {
        int result = driver.openWifi(mIp, mPort, mPwd, mHeartBeatType, mDown);
        if (result == 0) {
            // A heartbeat message is queued only when the result is 0; any other code sends no
            // message to the heart handler.
            mHeartHandler.sendMessage(mHeartHandler.obtainMessage(WifiConnect.MSG_HEART, driver));
        }
        notifyConnection(mMainHandler, mListeners, result, driver);
        return result;
    }

    static void notifyConnection(Handler mainHandler, List<ICameraConnectionListener> listeners, int result, OneDriver driver) {
        // The camera type is read on the calling thread, before posting, and only on success. On
        // failure the listeners get the error code and cameraType stays null.
        String cameraType = result == 0 ? driver.getCameraType() : null;
        // All listeners are called in list order inside one task posted to the given handler. The
        // lambda captures result and cameraType as effectively final values.
        mainHandler.post(() -> {
            for (ICameraConnectionListener listener : listeners) {
                if (result == 0) {
                    listener.onCameraConnected(cameraType);
                } else {
                    listener.onCameraConnectError(result);
                }
            }
        });
    }
}
