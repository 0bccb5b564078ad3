package com.melsatra.camera.command;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melsatra.camera.listener.ICameraConnectionListener;
import com.melsatra.camera.strategy.usb.UsbConnect;
import com.melsatra.onecamera.OneDriver;

import java.util.List;

/**
 * Opens the camera over USB; a failed open closes the USB link again. The listeners hear the
 * result on the main thread.
 */
public class OpenUsbCmd implements InstaCmdExe {
    private final Context mContext;
    private final UsbConnect mUsbConnect;
    private final List<ICameraConnectionListener> mListeners;

    public OpenUsbCmd(Context context, UsbConnect usbConnect, List<ICameraConnectionListener> listeners) {
        mContext = context;
        mUsbConnect = usbConnect;
        mListeners = listeners;
    }

    @Override
    public Object exeCmd(OneDriver driver) {
        int result = driver.openUsb(mContext);
        if (result != 0) {
            mUsbConnect.closeUsb();
        }
        OpenWifiCmd.notifyConnection(new Handler(Looper.getMainLooper()), mListeners, result, driver);
        return result;
    }
}
