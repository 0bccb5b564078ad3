/*
 * Keeps one process-wide rotator link, driven by flags that decide what scan() may do. discovering
 * records whether the user wants a rotator; scanning and connecting mark a scan or connection in
 * flight; rotator is the connected device. A scan that fails, finds nothing or ends in a failed
 * connection, and any disconnect, schedules another scan one second later through the main-thread
 * handler. rotate stores a single pending callback, and finishTurn releases it on a 'D'
 * notification, a failed write, a disconnect or a missing rotator.
 */
package com.mineTro.vrcameraphone.helpers;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.welletor.dmd_lib.DMD_Capture;

import java.util.List;

/**
 * The Bluetooth panorama rotator. While discovering, it scans until a device named "Rotator" shows,
 * connects to it and hands it to the capture engine (DMD_Capture.setRotator), which turns the phone with
 * rotate() between slices. A turn is written as 'R' and tenths of a degree (16 bits, big-endian); the
 * rotator notifies 'D' and its angle when it stops.
 */
public class BluetoothHelper {
    /**
     * Matched exactly against the advertised device name.
     */
    static final String ROTATOR_NAME = "Rotator";
    /**
     * The 16-bit ids FFE0 and FFE1 written in the Bluetooth base UUID; commands are written to the
     * same characteristic that sends notifications.
     */
    static final String SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    static final String CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private static final long RESCAN_MS = 1000;
    /**
     * Created lazily by the synchronized getInstance, so every caller shares one set of flags.
     */
    private static BluetoothHelper instance;

    /**
     * Delayed rescans are posted to the main looper and removed from it in stopDiscoverDevices.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleDevice rotator;
    private boolean discovering, scanning, connecting;
    /**
     * Only one turn waits at a time; a new rotate replaces an unfinished callback.
     */
    private Runnable turnDone;

    public static synchronized BluetoothHelper getInstance() {
        if (instance == null) instance = new BluetoothHelper();
        return instance;
    }

    /** Looks for the rotator until stopDiscoverDevices; a rotator already connected is handed on again. */
    public void startDiscoverDevices() {
        discovering = true;
        // An already connected rotator is handed to the capture engine again without scanning.
        if (rotator != null) {
            DMD_Capture.setRotator(this::rotate);
        } else {
            scan();
        }
    }

    public void stopDiscoverDevices() {
        discovering = false;
        // Stops pending rescans and a running scan, but not a connection in flight, whose success
        // still sets the rotator.
        handler.removeCallbacks(rescan);
        if (scanning) BleManager.getInstance().cancelScan();
    }

    private final Runnable rescan = this::scan;

    private void scan() {
        // The guard keeps scans from overlapping: a rescan that fires while connecting or after
        // discovery stopped does nothing.
        if (!discovering || scanning || connecting || rotator != null) return;
        scanning = true;
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // A scan that could not start is retried after RESCAN_MS, as long as discovery is
                // still wanted and nothing is connecting.
                if (!success) {
                    scanning = false;
                    if (discovering && !connecting && rotator == null) handler.postDelayed(rescan, RESCAN_MS);
                }
            }

            @Override
            public void onScanning(BleDevice device) {
                // Only the first match is taken; connecting blocks further matches and, once the
                // cancelled scan finishes, keeps onScanFinished from scheduling a rescan.
                if (ROTATOR_NAME.equals(device.getName()) && !connecting) {
                    connecting = true;
                    BleManager.getInstance().cancelScan();
                    connect(device);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> devices) {
                scanning = false;
                // No rotator was found in this scan, so another one is scheduled.
                if (discovering && !connecting && rotator == null) handler.postDelayed(rescan, RESCAN_MS);
            }
        });
    }

    private void connect(BleDevice device) {
        BleManager.getInstance().connect(device, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice device, BleException exception) {
                connecting = false;
                // Rescheduled unconditionally; scan() itself returns if discovery was stopped
                // meanwhile.
                handler.postDelayed(rescan, RESCAN_MS);
            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                connecting = false;
                rotator = device;
                BleManager.getInstance().notify(device, SERVICE_UUID, CHARACTERISTIC_UUID, new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Any notification starting with 'D' ends the current turn; the angle
                        // bytes after it are not read.
                        if (data.length > 0 && data[0] == 'D') finishTurn();
                    }
                });
                DMD_Capture.setRotator(BluetoothHelper.this::rotate);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // Losing the link ends a waiting turn, so the capture engine is not left waiting,
                // and removes the rotator from the engine.
                rotator = null;
                finishTurn();
                DMD_Capture.setRotator(null);
                if (discovering) handler.postDelayed(rescan, RESCAN_MS);
            }
        });
    }

    /** Turns the phone clockwise by degrees (up to 6553.5); done runs when the rotator has stopped. */
    public void rotate(float degrees, Runnable done) {
        // Tenths of a degree sent high byte first: 30° gives 300, written as 'R', 1, 44. Each byte
        // keeps only the low 8 bits of its value.
        int tenths = Math.round(degrees * 10);
        turnDone = done;
        // Without a rotator the callback runs at once, so the capture goes on without turning.
        if (rotator == null) {
            finishTurn();
            return;
        }
        BleManager.getInstance().write(rotator, SERVICE_UUID, CHARACTERISTIC_UUID,
                new byte[]{'R', (byte) (tenths >> 8), (byte) tenths}, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // A failed write ends the turn immediately rather than waiting for a 'D'
                        // that will not come.
                        finishTurn();
                    }
                });
    }

    private void finishTurn() {
        // The field is cleared before the callback runs, so a callback that starts the next rotate
        // keeps its new callback, and a second finishTurn runs nothing.
        Runnable done = turnDone;
        turnDone = null;
        if (done != null) done.run();
    }
}
