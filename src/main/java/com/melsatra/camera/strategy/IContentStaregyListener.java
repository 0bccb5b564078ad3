package com.melsatra.camera.strategy;

import android.content.Context;

import com.melsatra.onecamera.camerarequest.TestSDCardSpeed;

/**
 * The operations of each connection strategy.
 */
public interface IContentStaregyListener {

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

    interface IBleWakeUpListener {
        void onWakeUpResult(int errorCode);
    }

    interface IBleStopWakeupCallback {
        void onStopWakeup(int errorCode);
    }
}
