/*
 * Wi-Fi camera connection strategy that also runs a heartbeat loop on its own background thread.
 * Each instance starts a HandlerThread in its constructor and binds a HeartHandler to that
 * thread's looper. The handler is given to the open and close Wi-Fi commands, and each MSG_HEART
 * message carrying a OneDriver makes it send a heartbeat and post the next one. Other operations
 * are wrapped in commands and passed to the inherited addWorker, and finalize quits the thread.
 */
package com.melsatra.camera.strategy.wifi;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.melsatra.camera.command.CloseCameraWifiCmd;
import com.melsatra.camera.command.OpenWifiCmd;
import com.melsatra.camera.command.wifi.CloeIperfCmd;
import com.melsatra.camera.command.wifi.GetIperfAverageCmd;
import com.melsatra.camera.command.wifi.OpenIperfCmd;
import com.melsatra.camera.strategy.ConnectStrategyImpl;
import com.melsatra.camera.strategy.IContentStaregyListener;
import com.melsatra.camera.strategy.InstaCameraStrategy;
import com.melsatra.onecamera.OneDriver;

public class WifiConnect extends ConnectStrategyImpl implements IContentStaregyListener.IWIfiConnectListener {

    private final HandlerThread handlerThread = new HandlerThread("WifiConnect");
    private HeartHandler mHeartHandler;
    public static final int MSG_HEART = 0x0A;

    public WifiConnect(Context context) {
        super(context);
        // The thread must be started first, because getLooper() returns null for a thread that was
        // never started.
        handlerThread.start();
        mHeartHandler = new HeartHandler(handlerThread.getLooper());
    }

    public static class HeartHandler extends Handler {

        public HeartHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_HEART) {
                OneDriver driver = (OneDriver) msg.obj;
                // A null driver ends the loop, since no follow-up message is posted; otherwise the
                // next beat is scheduled 2 * 1000 = 2000 ms later on this same thread.
                if (driver != null) {
                    driver.sendWifiHearBeat();
                    // re-post itself to keep the heartbeat going
                    Message newMessage = Message.obtain();
                    newMessage.obj = driver;
                    newMessage.what = MSG_HEART;
                    sendMessageDelayed(newMessage, 2 * 1000);
                }
            }
        }
    }

    @Override
    public void openWifi(String ip, int port, String pwd, short heartBeatType, boolean down) {
        addWorker(1000L, new OpenWifiCmd(ip, port, pwd, heartBeatType, down, mMainHandler, mHeartHandler, mCameraConnectionListeners));
    }

    @Override
    public void closeWifi() {
        addWorker(new CloseCameraWifiCmd(mHeartHandler));
    }

    @Override
    public void openIperf(int isServer) {
        addWorker(new OpenIperfCmd(isServer));
    }

    @Override
    public void closeIperf() {
        addWorker(new CloeIperfCmd());
    }

    @Override
    public void getIperfAverage() {
        addWorker(new GetIperfAverageCmd());
    }

    /**
     * Returns a new WifiConnect, so a copy starts its own HandlerThread instead of sharing the
     * source's.
     */
    public static InstaCameraStrategy copy(InstaCameraStrategy from) {
        WifiConnect newInstance = new WifiConnect(from.mContext);
        newInstance.copyInfo(from);
        return newInstance;
    }

    @Override
    protected void finalize() throws Throwable {
        if (handlerThread != null) {
            handlerThread.quit();
        }
        super.finalize();
    }
}
