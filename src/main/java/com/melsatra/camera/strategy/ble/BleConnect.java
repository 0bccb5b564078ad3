/*
 * Bluetooth LE camera connection strategy: scanning, connecting, disconnecting, wake-up and close
 * requests are each wrapped in a command object and handed to the inherited addWorker. The
 * commands carry the caller's listeners and the inherited driver and wake-up callbacks.
 * disConnectBle is the one operation that skips addWorker and acts on the BleManager singleton
 * directly. copy builds a fresh instance from another strategy's context and state.
 */
package com.melsatra.camera.strategy.ble;

import android.content.Context;

import com.melsatra.camera.command.ble.BleCloseCmd;
import com.melsatra.camera.command.ble.BleConnectCmd;
import com.melsatra.camera.command.ble.BleScanCmd;
import com.melsatra.camera.command.ble.BleStopCmd;
import com.melsatra.camera.command.ble.BleStopScanCmd;
import com.melsatra.camera.command.ble.BleStopWakeupCmd;
import com.melsatra.camera.command.ble.BleWakeUpCmd;
import com.melsatra.camera.listener.IBleConnectListener;
import com.melsatra.camera.listener.IBleScanListener;
import com.melsatra.camera.strategy.ConnectStrategyImpl;
import com.melsatra.camera.strategy.IContentStaregyListener;
import com.melsatra.camera.strategy.InstaCameraStrategy;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

public class BleConnect extends ConnectStrategyImpl implements IContentStaregyListener.IBleConntectListener {

    public static final int START_BROADCAST = 1;
    public static final int STOP_BROADCAST = 2;

    public BleConnect(Context context) {
        super(context);
    }

    @Override
    public void scan(long timeMills, boolean repeat, IBleScanListener iBleScanListener) {
        addWorker(new BleScanCmd(timeMills, repeat, iBleScanListener));
    }

    @Override
    public void stopScan() {
        addWorker(new BleStopScanCmd());
    }

    @Override
    public void disConnect(BleDevice device) {
        addWorker(new BleStopCmd(device));
    }

    @Override
    public void connectDevice(BleDevice device, boolean isBond, IBleConnectListener iBleConnectListener) {
        // Unlike the scan and stop commands, the connect command also receives the inherited
        // mOneDrvier, not only the caller's arguments.
        addWorker(new BleConnectCmd(device, isBond, iBleConnectListener, mOneDrvier));
    }

    @Override
    public void disConnectBle() {
        // Runs at once on the calling thread rather than through addWorker; all devices are
        // disconnected before destroy() tears down the shared BleManager, so the two calls must
        // stay in this order.
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }

    @Override
    public void wakeUpBle(int time, String type, byte retry) {
        addWorker(new BleWakeUpCmd(time, type, retry, mBleWakeUpListener));
    }

    @Override
    public void closeBle() {
        addWorker(new BleCloseCmd());
    }

    @Override
    public void stopWakeup() {
        addWorker(new BleStopWakeupCmd(mBleStopWakeupCallback));
    }

    public static BleConnect copy(InstaCameraStrategy from) {
        // The new strategy takes only the source's mContext here; copyInfo then carries over the
        // rest of the source's state.
        BleConnect newInstance = new BleConnect(from.mContext);
        newInstance.copyInfo(from);
        return newInstance;
    }

}
