// Stand-in for FastBle (com.clj.fastble), which no registry serves: plays the Bluetooth panorama rotator.
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.welletor.dmd_lib.CameraSensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for FastBle's BleManager, playing the one Bluetooth LE device around: the panorama rotator
 * ("Rotator"). While the phone's Bluetooth is on, a scan finds it after half a second, and it connects.
 * Written the bytes 'R' and a turn in tenths of a degree (16 bits, big-endian), it turns the phone
 * clockwise at 30 degrees a second (the phone's camera turns with it) and then notifies 'D' and its
 * angle. Callbacks come on the main thread.
 */
public class BleManager {
    public static final String ROTATOR_NAME = "Rotator";
    private static final long SCAN_MS = 10_000, FOUND_MS = 500, CONNECT_MS = 300;
    private static final float DEGREES_PER_SECOND = 30;
    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BleDevice rotator = new BleDevice(ROTATOR_NAME);
    private BleGattCallback connection;
    private BleNotifyCallback notify;
    private BleScanCallback scan;
    private float angle;

    public static synchronized BleManager getInstance() {
        if (instance == null) instance = new BleManager();
        return instance;
    }

    private static boolean bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void scan(BleScanCallback callback) {
        cancelScan();
        scan = callback;
        boolean on = bluetoothOn();
        handler.post(() -> callback.onScanStarted(on));
        if (!on) return;
        List<BleDevice> found = new ArrayList<>();
        handler.postDelayed(() -> {
            if (scan != callback) return;
            found.add(rotator);
            callback.onScanning(rotator);
        }, FOUND_MS);
        handler.postDelayed(() -> {
            if (scan != callback) return;
            scan = null;
            callback.onScanFinished(found);
        }, SCAN_MS);
    }

    public void cancelScan() {
        BleScanCallback callback = scan;
        scan = null;
        if (callback != null) handler.post(() -> callback.onScanFinished(Collections.emptyList()));
    }

    public void connect(BleDevice device, BleGattCallback callback) {
        callback.onStartConnect();
        handler.postDelayed(() -> {
            if (device != rotator || !bluetoothOn()) {
                callback.onConnectFail(device, new BleException("device not reachable"));
                return;
            }
            connection = callback;
            // Passes a null BluetoothGatt and status 0, where FastBle hands the callback the
            // connected gatt and its status.
            callback.onConnectSuccess(device, null, 0);
        }, CONNECT_MS);
    }

    public boolean isConnected(BleDevice device) {
        return device == rotator && connection != null;
    }

    /**
     * Here and in write, serviceUuid and characteristicUuid are ignored, whereas FastBle uses them
     * to pick the characteristic to notify on or write to.
     */
    public void notify(BleDevice device, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        if (!isConnected(device)) {
            callback.onNotifyFailure(new BleException("not connected"));
            return;
        }
        notify = callback;
        callback.onNotifySuccess();
    }

    public void write(BleDevice device, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        if (!isConnected(device) || data.length != 3 || data[0] != 'R') {
            callback.onWriteFailure(new BleException(isConnected(device) ? "unknown command" : "not connected"));
            return;
        }
        callback.onWriteSuccess(1, 1, data);
        float turn = (((data[1] & 0xff) << 8) | (data[2] & 0xff)) / 10f;
        handler.postDelayed(() -> {
            if (connection == null) return;
            angle = (angle + turn) % 360;
            CameraSensor.mountYaw = (CameraSensor.mountYaw + turn) % 360;
            int tenths = Math.round(angle * 10);
            if (notify != null) notify.onCharacteristicChanged(new byte[]{'D', (byte) (tenths >> 8), (byte) tenths});
        }, (long) (turn / DEGREES_PER_SECOND * 1000));
    }

    public void disconnectAllDevice() {
        BleGattCallback callback = connection;
        connection = null;
        notify = null;
        if (callback != null) callback.onDisConnected(true, rotator, null, 0);
    }

    public void destroy() {
        cancelScan();
        disconnectAllDevice();
    }
}
