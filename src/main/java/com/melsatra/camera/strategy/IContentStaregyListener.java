/*
 * Groups the per-transport operation sets for Bluetooth, USB and Wi-Fi, plus two result callbacks,
 * as nested interfaces; the outer interface declares no methods of its own. The Bluetooth wake-up
 * and stop-wakeup commands call the two callbacks with their driver result codes.
 */
package com.melsatra.camera.strategy;

import android.content.Context;

import com.clj.fastble.data.BleDevice;
import com.melsatra.camera.listener.IBleConnectListener;
import com.melsatra.camera.listener.IBleScanListener;
import com.melsatra.onecamera.camerarequest.TestSDCardSpeed;

/**
 * The operations of each connection strategy.
 */
public interface IContentStaregyListener {

    interface IBleConntectListener {
        void scan(long timeMills, boolean repeat, IBleScanListener iBleScanListener);

        void stopScan();

        void disConnect(BleDevice device);

        void connectDevice(BleDevice device, boolean isBond, IBleConnectListener iBleConnectListener);

        void disConnectBle();

        void wakeUpBle(int time, String type, byte retry);

        void closeBle();

        void stopWakeup();
    }

    interface IUsbConnectListener {
        void openUsb(Context context);

        void startHdrCapture();

        void stopHdrCapture(byte[] byImgInfo);

        void testUsbSpeed(TestSDCardSpeed speedInfo);

        void closeUsb();

        void startContactTest();

        void startColorTest();
    }

    interface IWIfiConnectListener {
        void openWifi(String ip, int port, String pwd, short heartBeatType, boolean down);

        void closeWifi();

        void openIperf(int isServer);

        void closeIperf();

        void getIperfAverage();
    }

    /**
     * Gets the code of the last wake-up attempt; 0 is the value that ends the wake-up command's
     * retry loop.
     */
    interface IBleWakeUpListener {
        void onWakeUpResult(int errorCode);
    }

    /**
     * Gets the driver's result code from stopping the wake-up, on the thread that ran the command.
     */
    interface IBleStopWakeupCallback {
        void onStopWakeup(int errorCode);
    }
}
