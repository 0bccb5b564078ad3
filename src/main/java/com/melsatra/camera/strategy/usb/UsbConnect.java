/*
 * USB camera connection strategy that wraps each operation in a command object and passes it to
 * the inherited addWorker. The operations are opening and closing the USB link, starting and
 * stopping HDR capture, a speed test, and contact and colour tests. Only openUsb gives its command
 * this strategy and the shared connection listeners. copy rebuilds a strategy from another one's
 * context and state.
 */
package com.melsatra.camera.strategy.usb;

import android.content.Context;

import com.melsatra.camera.command.HdrCaptureCommand;
import com.melsatra.camera.command.HdrStopCaptureCmd;
import com.melsatra.camera.command.OpenUsbCmd;
import com.melsatra.camera.command.usb.CloseUsbCmd;
import com.melsatra.camera.command.usb.ColorTestCmd;
import com.melsatra.camera.command.usb.ContactTestCmd;
import com.melsatra.camera.command.usb.UsbSpeedCmd;
import com.melsatra.camera.strategy.ConnectStrategyImpl;
import com.melsatra.camera.strategy.IContentStaregyListener;
import com.melsatra.camera.strategy.InstaCameraStrategy;
import com.melsatra.onecamera.camerarequest.TestSDCardSpeed;

public class UsbConnect extends ConnectStrategyImpl implements IContentStaregyListener.IUsbConnectListener {
    public UsbConnect(Context context) {
        super(context);
    }

    @Override
    public void openUsb(Context context) {
        // The command gets a reference to this strategy and the inherited listener collection,
        // while the other commands here carry only their own arguments.
        addWorker(new OpenUsbCmd(context, this, mCameraConnectionListeners));
    }

    @Override
    public void startHdrCapture() {
        addWorker(new HdrCaptureCommand());
    }

    @Override
    public void stopHdrCapture(byte[] byImgInfo) {
        addWorker(new HdrStopCaptureCmd(byImgInfo));
    }

    @Override
    public void testUsbSpeed(TestSDCardSpeed speedInfo) {
        addWorker(new UsbSpeedCmd(speedInfo));
    }

    @Override
    public void closeUsb() {
        addWorker(new CloseUsbCmd());
    }

    @Override
    public void startContactTest() {
        addWorker(new ContactTestCmd());
    }

    @Override
    public void startColorTest() {
        addWorker(new ColorTestCmd());
    }

    public static UsbConnect copy(InstaCameraStrategy from) {
        UsbConnect newInstance = new UsbConnect(from.mContext);
        newInstance.copyInfo(from);
        return newInstance;
    }

}
